/*
 * Checks the Account > Status flow against a local stub server that serves account records from a
 * temporary file. Before each test, startServer writes an active reseller record and a record
 * whose dates both lie ten days in the past, then points the "accountlink" preference at the
 * server. Because expiry dates come from the current time, the expected text is rebuilt from the
 * same values rather than fixed.
 */
package com.wellavel.material.lite;

import static com.wellavel.material.lite.AppTestSupport.click;
import static com.wellavel.material.lite.AppTestSupport.latestAlert;
import static com.wellavel.material.lite.AppTestSupport.message;
import static com.wellavel.material.lite.AppTestSupport.tapDrawer;
import static com.wellavel.material.lite.AppTestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountStatusTest {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private LocalDateTime premium = LocalDateTime.now().plusDays(10);
    /**
     * Always more than a day ahead, so the VIP remaining-days count stays positive.
     */
    private LocalDateTime vip = nextSeptember15();

    @Before
    public void startServer() throws Exception {
        File accounts = folder.newFile("accounts.json");
        Files.write(accounts.toPath(), Arrays.asList(
                record("alice", "1", premium, vip),
                record("bob", "0", premium.minusDays(20), premium.minusDays(20))), StandardCharsets.UTF_8);
        server = StubServer.start(accounts, folder.getRoot(), 0);
        ProtectedBaseApplication.getSharedPreferences().edit()
                .putString("accountlink", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void activeResellerShowsTypesTokensExpirationsAndRemainingDays() throws Exception {
        String status = message(status("alice"));

        // Reseller "1" adds Reseller after Premium and VIP in the type list, and Tokens is shown
        // as the stored text.
        assertTrue(status, status.contains("Username: alice\nAccount Type: Premium, VIP, Reseller\nTokens: 25"));
        assertTrue(status, status.contains("Premium Expiration: " + monthDayYear(premium)));
        assertTrue(status, status.contains("VIP Expiration: September 15, " + vip.getYear()));
        long premiumDays = ChronoUnit.DAYS.between(LocalDate.now(), premium.toLocalDate());
        long vipDays = ChronoUnit.DAYS.between(LocalDate.now(), vip.toLocalDate());
        // RemainDays truncates: the millisecond between its two calendars may take one day off.
        assertTrue(status, status.matches("(?s).*Premium Expiration: [^\n]*\nRemaining Days: (" + premiumDays + "|" + (premiumDays - 1) + ")\n.*"));
        // This pattern also requires the VIP block to end the message, with only trailing
        // whitespace after it.
        assertTrue(status, status.matches("(?s).*VIP Expiration: [^\n]*\nRemaining Days: (" + vipDays + "|" + (vipDays - 1) + ")\\s*"));
    }

    @Test
    public void expiredUserShowsExpiredAndNoVip() throws Exception {
        String status = message(status("bob"));

        // Both of this record's dates are past, so the type collapses to Expired and no expiration
        // or remaining-days lines appear.
        assertTrue(status, status.contains("Account Type: Expired\n"));
        assertFalse(status, status.contains("VIP"));
        assertFalse(status, status.contains("Expiration"));
    }

    @Test
    public void unknownUserEndsInConnectionError() throws Exception {
        // No record matches this name, so the flow ends in the error toast and status returns null
        // instead of a dialog.
        assertEquals(null, status("carol"));
        assertEquals("Connection Error", ShadowToast.getTextOfLatestToast());
    }

    /** Saves the user, taps Account > Status and returns the status dialog, or null after a toast. */
    private AlertDialog status(String user) throws Exception {
        ProtectedBaseApplication.getSharedPreferences().edit().putString("user", user).commit();
        VPNActivity activity = Robolectric.setupActivity(VPNActivity.class);
        tapDrawer(activity, R.id.account);
        // The neutral button is the status action; it shows only once a user is saved, which the
        // first line of this method ensures.
        click(latestAlert(), DialogInterface.BUTTON_NEUTRAL);
        // The outcome arrives some time after the click, so the looper is idled until either a
        // toast or the result dialog appears.
        AppTestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0 || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        if (ShadowToast.shownToastCount() > 0) {
            return null;
        }
        assertEquals("Account Status", title(latestAlert()));
        return latestAlert();
    }

    private static String record(String name, String reseller, LocalDateTime premium, LocalDateTime vip) {
        // Builds one line of accounts.json; Reseller and Tokens are JSON strings rather than
        // numbers, and both dates go through FORMAT.
        return "{\"Username\": \"" + name + "\", \"Reseller\": \"" + reseller + "\", \"Tokens\": \"25\", "
                + "\"PremiumExpiration\": \"" + FORMAT.format(premium) + "\", \"VIPExpiration\": \"" + FORMAT.format(vip) + "\"}";
    }

    private static String monthDayYear(LocalDateTime date) {
        // Full English month name, zero-padded day and year, so for example day 5 prints as 05
        // before the comma.
        return date.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " "
                + String.format("%02d", date.getDayOfMonth()) + ", " + date.getYear();
    }

    private static LocalDateTime nextSeptember15() {
        LocalDateTime date = LocalDate.now().withMonth(9).withDayOfMonth(15).atTime(12, 0);
        // Noon on that day this year is kept only if it is more than a day away; otherwise,
        // including when it has already passed, the same day next year is used.
        return date.isAfter(LocalDateTime.now().plusDays(1)) ? date : date.plusYears(1);
    }
}
