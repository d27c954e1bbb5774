/*
 * Writes a config file with three servers and two networks into the app's files folder, builds
 * VPNActivity, and checks that both spinners list those entries in file order. It then picks the
 * last entry of each and checks that the positions are saved in shared preferences as ServerSpin1
 * and NetSpin1. A second VPNActivity must open with the same entries already selected.
 */
package com.wellavel.material.lite.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import com.wellavel.material.lite.ProtectedBaseApplication;
import com.wellavel.material.lite.R;
import com.wellavel.material.lite.VPNActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TabFragmentTest {

    @Test
    public void showsTheConfigsListsAndStartsAtThePickedPositions() throws Exception {
        ProtectedBaseApplication.getSharedPreferences().edit().putBoolean("First01", false).commit();
        File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), "configcfg.json");
        // The file is written before setupActivity because the spinners already hold its entries
        // when the activity is built; positions follow array order, so Gamma is 2 and Net B is 1.
        Files.write(config.toPath(), ("{\"Servers\": [\"Alpha\", \"Beta\", \"Gamma\"], \"Networks\": [\"Net A\", \"Net B\"]}")
                .getBytes(StandardCharsets.UTF_8));

        VPNActivity activity = Robolectric.setupActivity(VPNActivity.class);
        Spinner servers = activity.findViewById(R.id.serverSpinner);
        Spinner networks = activity.findViewById(R.id.networkSpinner);
        assertEquals(3, servers.getCount());
        assertEquals("Gamma", servers.getItemAtPosition(2));
        assertEquals("Net B", networks.getItemAtPosition(1));

        servers.setSelection(2);
        networks.setSelection(1);
        // The new selections reach their listeners only after the main looper runs its pending
        // work, so without this idle the reads below would find the default 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ProtectedBaseApplication.getSharedPreferences().getInt("ServerSpin1", 0));
        assertEquals(1, ProtectedBaseApplication.getSharedPreferences().getInt("NetSpin1", 0));

        VPNActivity next = Robolectric.setupActivity(VPNActivity.class);
        assertEquals("Gamma", ((Spinner) next.findViewById(R.id.serverSpinner)).getSelectedItem());
        assertEquals("Net B", ((Spinner) next.findViewById(R.id.networkSpinner)).getSelectedItem());
    }
}
