package com.melmetor.ezutility;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.melmetor.ezutility.ui.home.HomeFragment;
import com.melmetor.ezutility.ui.setting.SettingFragment;

/**
 * The launcher: a drawer whose items show Home or the settings screen of a barcode family.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AllConfig allConfig = AllConfig.getAllConfig();
        // The database is opened and its ranges loaded once per process.
        if (!allConfig.isDBReady) {
            allConfig.initdb(this);
            allConfig.initRange();
        }
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        if (savedInstanceState == null) {
            show(new HomeFragment());
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // SettingFragment reads the checked item when its view is made.
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setCheckedItem(item);
        show(item.getItemId() == R.id.nav_home ? new HomeFragment() : new SettingFragment());
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawers();
        return true;
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }
}
