/*
 * Prints the toolbar title, every drawer item and both spinners' entries to standard output, and
 * marks the selected entry, so the start-up state can be read without a device. The spinner
 * entries come from the configuration file that TabFragment reads, so they show whatever servers
 * and networks are saved.
 */
package com.wellavel.material.lite;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: launches VPNActivity under Robolectric (the app's host here) and prints what
 * the screen shows. Not a test; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        VPNActivity activity = Robolectric.setupActivity(VPNActivity.class);
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        Menu menu = ((NavigationView) activity.findViewById(R.id.shitstuff)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Drawer: " + menu.getItem(i).getTitle());
        }
        print("Server", (Spinner) activity.findViewById(R.id.serverSpinner));
        print("Network", (Spinner) activity.findViewById(R.id.networkSpinner));
    }

    private static void print(String label, Spinner spinner) {
        // getSelectedItemPosition gives the entry restored from the stored preference, or else the
        // first entry.
        for (int i = 0; i < spinner.getCount(); i++) {
            System.out.println(label + ": " + spinner.getItemAtPosition(i)
                    + (i == spinner.getSelectedItemPosition() ? " (selected)" : ""));
        }
    }
}
