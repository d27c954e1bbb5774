/*
 * Covers the online and offline server updates. The online tests serve an update file from a stub
 * server rooted in a temporary folder and point the "updatelink" preference at it; the offline
 * test drives FileDialog by hand and feeds its result back to the activity. UPDATE is a valid
 * update with version 1.5, newer than the bundled configuration's 1.4, so it triggers the prompt.
 * The tests then check the saved file, the reset spinner positions and the stored version and
 * message.
 */
package com.wellavel.material.lite;

import static com.wellavel.material.lite.AppTestSupport.click;
import static com.wellavel.material.lite.AppTestSupport.latestAlert;
import static com.wellavel.material.lite.AppTestSupport.message;
import static com.wellavel.material.lite.AppTestSupport.tapDrawer;
import static com.wellavel.material.lite.AppTestSupport.title;
import static com.wellavel.material.lite.VPNActivityTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.wellavel.material.lite.fragments.FileDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String UPDATE = "{\"Version\": \"1.5\", \"NewUP\": \"Two new servers\", \"Message\": \"Enjoy\","
            + " \"Servers\": [\"Delta\", \"Epsilon\"], \"Networks\": [\"Net X\"]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private final SharedPreferences prefs = ProtectedBaseApplication.getSharedPreferences();

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(folder.newFile(), folder.getRoot(), 0);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void onlineUpdateWithANewVersionPromptsAndApplies() throws Exception {
        // Nonzero positions set beforehand show that applying the update resets both to zero.
        prefs.edit().putInt("ServerSpin1", 2).putInt("NetSpin1", 1).commit();
        VPNActivity activity = online("updatecfg.json", UPDATE.getBytes(StandardCharsets.UTF_8));

        AlertDialog prompt = latestAlert();
        assertEquals("Server Update", title(prompt));
        assertEquals("Please update your server\n\nTwo new servers", message(prompt));
        // The negative button is the one that applies the update.
        click(prompt, DialogInterface.BUTTON_NEGATIVE);

        assertEquals(UPDATE, read(new File(activity.getFilesDir(), "configcfg.json")));
        assertEquals(0, prefs.getInt("ServerSpin1", -1));
        assertEquals(0, prefs.getInt("NetSpin1", -1));
        assertEquals("1.5", prefs.getString("curver", null));
        assertEquals("Enjoy", prefs.getString("Message", null));
        Spinner servers = activity.findViewById(R.id.serverSpinner);
        assertEquals(2, servers.getCount());
        // After the reset, position 0 is the first new server.
        assertEquals("Delta", servers.getSelectedItem());
        assertEquals("Successfully updated", snackbar(activity));
    }

    @Test
    public void onlineUpdateWithTheSameVersionOrABrokenFileDoesNotPrompt() throws Exception {
        // Version 1.4 equals the bundled configuration's version, so no prompt appears and the
        // saved file keeps its old servers.
        VPNActivity activity = online("updatecfg.json", UPDATE.replace("1.5", "1.4").getBytes(StandardCharsets.UTF_8));

        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(read(new File(activity.getFilesDir(), "configcfg.json")).contains("Delta"));

        // Clears the dialogs recorded so far, so the next check looks only at the second run.
        ShadowDialog.reset();
        // The first 40 characters form cut-off JSON that cannot be parsed.
        activity = online("broken.json", UPDATE.substring(0, 40).getBytes(StandardCharsets.UTF_8));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void missingAndTooLargeFilesShowTheirSnackbars() throws Exception {
        // No file is written, so the link points at a name the server does not have.
        VPNActivity activity = online(null, null);
        assertEquals(activity.getString(R.string.import_url_open_fail), snackbar(activity));

        // One byte over 2 MiB, that is 2 * 1024 * 1024 + 1 = 2097153 zero bytes, which is rejected
        // as too large rather than parsed.
        activity = online("big.json", new byte[2 * 1024 * 1024 + 1]);
        assertEquals(activity.getString(R.string.import_url_too_large), snackbar(activity));
    }

    @Test
    public void offlineUpdatePicksAFileInFileDialogAndPrompts() throws Exception {
        // The file must sit in Download under external storage, which the chooser lists first and
        // the taps below walk into.
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();
        Files.write(new File(downloads, "servers.json").toPath(), UPDATE.getBytes(StandardCharsets.UTF_8));
        VPNActivity activity = Robolectric.setupActivity(VPNActivity.class);
        tapDrawer(activity, R.id.update);
        // The negative button of the Update dialog takes the offline route, which starts the
        // chooser for a result.
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The result is later delivered against this same request, so its intent is reused below.
        assertEquals(2, request.requestCode);

        // Robolectric does not start the chooser on its own, so it is built here from the captured
        // intent.
        FileDialog chooser = Robolectric.buildActivity(FileDialog.class, request.intent).setup().get();
        assertEquals("Lite VPN", chooser.getTitle().toString());
        // Folder labels carry a trailing slash, as FileDialog.show adds it.
        tap(chooser, "Download/");
        tap(chooser, "servers.json");
        chooser.findViewById(R.id.btnSelect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(new File(downloads, "servers.json").getPath(), result.getStringExtra("RESULT_PATH"));

        // Delivers the chooser's answer as if the chooser had returned to the activity.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals("Server Update", title(latestAlert()));
        assertEquals("Please update your server\n\nTwo new servers", message(latestAlert()));
    }

    /** Serves the file (none when name is null) at the update link, then taps Update > Online and waits. */
    private VPNActivity online(String name, byte[] content) throws Exception {
        if (name != null) {
            Files.write(new File(folder.getRoot(), name).toPath(), content);
        }
        // The link is rebuilt on every call because the server's port is known only after the
        // server has started.
        prefs.edit().putString("updatelink", "http://127.0.0.1:" + server.getAddress().getPort() + "/"
                + (name == null ? "missing.json" : name)).commit();
        VPNActivity activity = Robolectric.setupActivity(VPNActivity.class);
        tapDrawer(activity, R.id.update);
        assertEquals("Update", title(latestAlert()));
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // The wait ends once no progress dialog is still showing, that is, once the download's
        // result has been handled.
        AppTestSupport.idleUntil(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
        return activity;
    }

    private static String snackbar(Activity activity) {
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    private static void tap(FileDialog chooser, String name) {
        ListView list = chooser.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }
}
