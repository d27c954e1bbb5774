/*
 * Exercises each drawer entry of a freshly started VPNActivity and checks its visible effect: a
 * started view intent, the guide and about dialogs, the exit confirmation and the account form.
 * Every step taps through AppTestSupport, which idles the main looper so the dialogs exist when
 * they are read back. The account test also shows how the form and the saved "user" and "vpnpass"
 * preferences feed each other, because reopening the form reads them back.
 */
package com.wellavel.material.lite;

import static com.wellavel.material.lite.AppTestSupport.click;
import static com.wellavel.material.lite.AppTestSupport.latestAlert;
import static com.wellavel.material.lite.AppTestSupport.message;
import static com.wellavel.material.lite.AppTestSupport.tapDrawer;
import static com.wellavel.material.lite.AppTestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.wellavel.material.core.VPNServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private VPNActivity activity;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(VPNActivity.class);
    }

    @Test
    public void supportOpensThePage() {
        tapDrawer(activity, R.id.support);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Support hands the page to whatever app handles ACTION_VIEW instead of showing it itself.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://m.facebook.com/sample.page/", intent.getDataString());
    }

    @Test
    public void guideAndAboutShowTheirDialogs() {
        tapDrawer(activity, R.id.guide);
        assertEquals("User Guide", title(latestAlert()));
        assertEquals("Contact your respective reseller for VPN tutorial!", message(latestAlert()));

        tapDrawer(activity, R.id.about);
        assertEquals("About", title(latestAlert()));
        String about = message(latestAlert());
        assertTrue(about.contains("A VPN client."));
        // The about text is HTML rendered into the message, so no raw tags may remain.
        assertFalse(about.contains("<p>"));
    }

    @Test
    public void exitStopsTheVpnServiceThenExitsAndCancelStays() {
        tapDrawer(activity, R.id.exit);
        // Cancelling must leave the service running, so no stop is recorded.
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        ShadowApplication app = shadowOf(activity.getApplication());
        assertNull(app.getNextStoppedService());

        tapDrawer(activity, R.id.exit);
        final AlertDialog exit = latestAlert();
        assertEquals("Exit", title(exit));
        // assertExits turns the exit into an exception, and the service stop asserted next must
        // already have happened by then.
        AppTestSupport.assertExits(() -> click(exit, DialogInterface.BUTTON_POSITIVE));
        assertEquals(VPNServices.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void accountSavesBothFieldsAndOffersStatusOnceAUserIsSaved() {
        tapDrawer(activity, R.id.account);
        AlertDialog dialog = latestAlert();
        assertEquals("Lite VPN Account", title(dialog));
        // The status button stays hidden while no user is saved, and this relies on no user having
        // been saved before this test.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        ((EditText) dialog.findViewById(R.id.edUsername)).setText("alice");
        ((EditText) dialog.findViewById(R.id.edPassword)).setText("secret");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("alice", ProtectedBaseApplication.getSharedPreferences().getString("user", null));
        assertEquals("secret", ProtectedBaseApplication.getSharedPreferences().getString("vpnpass", null));

        tapDrawer(activity, R.id.account);
        dialog = latestAlert();
        assertEquals("alice", ((EditText) dialog.findViewById(R.id.edUsername)).getText().toString());
        assertEquals("secret", ((EditText) dialog.findViewById(R.id.edPassword)).getText().toString());
        // With a user now saved, the status button appears.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }
}
