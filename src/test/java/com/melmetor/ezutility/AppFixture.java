/*
 * Resets the AllConfig singleton and StandInReader.plugged to their first-start state, then runs
 * MainActivity through its setup lifecycle so that onCreate loads the database again.
 * startWithReader then plugs a reader in and lets the app settle.
 */
package com.melmetor.ezutility;

import android.view.Menu;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a user does, with the process-wide settings as a new process has them. */
class AppFixture {
    /**
     * Kept so that tests can pause and resume the same activity.
     */
    static ActivityController<MainActivity> controller;

    static MainActivity start() {
        AllConfig config = AllConfig.getAllConfig();
        config.isDBReady = false;
        config.isLoaded = false;
        config.isDirty = true;
        config.deviceName = "";
        config.writeCmds.clear();
        AllConfig.configTable.clear();
        StandInReader.plugged = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    static MainActivity startWithReader() throws InterruptedException {
        MainActivity activity = start();
        StandInReader.plugIn(activity);
        StandInReader.settle();
        return activity;
    }

    /**
     * Reads a view's text by its ID; the view must be a TextView.
     */
    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Menu drawer(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }
}
