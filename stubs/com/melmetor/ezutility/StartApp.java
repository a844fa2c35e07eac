/*
 * The start of the app on this machine: Robolectric is its host (see README). It builds
 * MainActivity, plugs the stand-in reader in, presses the buttons or drawer items named in
 * -Dpress (comma-separated, e.g. "Read,Code 39"), prints the texts on the screen and the drawer's
 * items, and writes a PNG of the window to target/ezutility.png.
 */
package com.melmetor.ezutility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInReader.plugIn(activity);
        StandInReader.settle();
        for (String word : System.getProperty("press", "").split(",")) {
            if (!word.isEmpty()) {
                press(activity, word.trim());
            }
        }
        View window = activity.getWindow().getDecorView();
        System.out.println("Screen:");
        for (String text : texts(window, new ArrayList<>())) {
            System.out.println("  " + text);
        }
        System.out.println("Drawer:");
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  " + menu.getItem(i).getTitle());
            Menu sub = menu.getItem(i).getSubMenu();
            for (int j = 0; sub != null && j < sub.size(); j++) {
                System.out.println("    " + sub.getItem(j).getTitle() + (sub.getItem(j).isVisible() ? "" : " (hidden)"));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        String png = System.getProperty("user.dir") + "/target/ezutility.png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png);
    }

    /** Clicks the button with this text, or else chooses the drawer item with this title. */
    static void press(MainActivity activity, String word) throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        View button = find(activity.getWindow().getDecorView(), word);
        if (button != null) {
            button.performClick();
        } else {
            Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
            MenuItem item = null;
            for (int i = 0; i < menu.size() && item == null; i++) {
                item = word.contentEquals(menu.getItem(i).getTitle()) ? menu.getItem(i) : null;
                Menu sub = menu.getItem(i).getSubMenu();
                for (int j = 0; sub != null && j < sub.size() && item == null; j++) {
                    item = word.contentEquals(sub.getItem(j).getTitle()) ? sub.getItem(j) : null;
                }
            }
            menu.performIdentifierAction(item.getItemId(), 0);
        }
        StandInReader.settle();
        boolean toasted = ShadowToast.shownToastCount() > toasts;
        System.out.println("Pressed " + word + (toasted ? ", toast: " + ShadowToast.getTextOfLatestToast().replaceAll("\\s+", " ") : ""));
    }

    static View find(View view, String text) {
        if (view instanceof TextView && view.isClickable() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the shown text views below this view, in order. */
    static List<String> texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) {
            return into;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            into.add(((TextView) view).getText().toString().trim().replace("\n", " "));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }
}
