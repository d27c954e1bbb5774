/*
 * Static helpers that let the tests act like a user on Robolectric's paused main looper. Every
 * action that posts UI work is followed by an idle of that looper, and idleUntil also sleeps
 * between idles so work on other threads can finish. The dialog getters all read whichever dialog
 * Robolectric saw last, so callers must fetch a dialog right after the action that opened it.
 */
package com.wellavel.material.lite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** What the tests share: waiting for background work, the drawer, dialogs and System.exit. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Runs the main looper until the condition holds; AsyncTask work runs on real threads. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds in total; after that the test fails instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // Gives other threads time to post their results before the next idle.
            Thread.sleep(20);
        }
    }

    /** Taps a drawer item as a user would. */
    public static void tapDrawer(VPNActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.shitstuff)).getMenu().performIdentifierAction(itemId, 0);
        // Runs the work the tap posted to the main looper, such as showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog latestAlert() {
        // Throws ClassCastException when the latest dialog is of another type, such as a
        // ProgressDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the action with System.exit turned into a SecurityException, and fails unless it exits. */
    public static void assertExits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            action.run();
        } catch (Throwable thrown) {
            // The exit exception may arrive wrapped by the framework, so the whole cause chain is
            // searched.
            for (Throwable cause = thrown; cause != null; cause = cause.getCause()) {
                if (cause instanceof SecurityException && String.valueOf(cause.getMessage()).startsWith("System.exit")) {
                    return;
                }
            }
            throw thrown;
        } finally {
            System.setSecurityManager(previous);
        }
        // Reached only when the action returned normally.
        fail("System.exit was not called");
    }
}
