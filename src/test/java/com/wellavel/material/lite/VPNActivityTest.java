/*
 * Checks what VPNActivity does at start-up: the toolbar, the drawer entries and the TabFragment in
 * its container, the storage permission request, the first-launch copy of the bundled files, the
 * label check that ends the app, and the toast for a denied permission. read is shared with
 * UpdateTest, which uses it to compare saved files as UTF-8 text.
 */
package com.wellavel.material.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;

import com.wellavel.material.lite.fragments.TabFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VPNActivityTest {

    @Test
    public void startShowsToolbarDrawerAndTabs() {
        VPNActivity activity = Robolectric.setupActivity(VPNActivity.class);

        assertEquals("Lite VPN", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        NavigationView drawer = activity.findViewById(R.id.shitstuff);
        // Each of the six entries must be visible, not just present in the menu.
        for (int id : new int[] {R.id.support, R.id.update, R.id.account, R.id.guide, R.id.about, R.id.exit}) {
            assertTrue(drawer.getMenu().findItem(id).isVisible());
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof TabFragment);
    }

    @Test
    public void firstLaunchCopiesBundledFilesAndLaterLaunchKeepsThem() throws Exception {
        VPNActivity activity = Robolectric.setupActivity(VPNActivity.class);

        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        File config = new File(activity.getFilesDir(), "configcfg.json");
        // The bundled configuration carries version 1.4, the baseline that UpdateTest's 1.5 update
        // is newer than.
        assertTrue(read(config).contains("\"Version\": \"1.4\""));
        assertTrue(read(new File(activity.getFilesDir(), "OpenVPN.ovpn")).startsWith("client"));

        // Overwriting the copy and then starting again shows that a later launch leaves an
        // existing file alone rather than copying over it.
        Files.write(config.toPath(), "{\"Version\": \"2.0\"}".getBytes(StandardCharsets.UTF_8));
        Robolectric.setupActivity(VPNActivity.class);
        assertEquals("{\"Version\": \"2.0\"}", read(config));
    }

    @Test
    public void integrityCheckExitsWhenTheLabelIsNotTheGenuineOne() {
        // Changing the running app's label makes it differ from what Utils.name returns, which
        // fails the check.
        RuntimeEnvironment.getApplication().getApplicationInfo().nonLocalizedLabel = "Repacked VPN";

        AppTestSupport.assertExits(() -> Robolectric.setupActivity(VPNActivity.class));
        assertEquals("Please download the real apk of this app! Fuck you remodder .!.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedStoragePermissionShowsToast() {
        VPNActivity activity = Robolectric.setupActivity(VPNActivity.class);

        // Called directly with request code 1 and a denied result, as the system would answer a
        // refused request.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied to read your External storage", ShadowToast.getTextOfLatestToast());
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
