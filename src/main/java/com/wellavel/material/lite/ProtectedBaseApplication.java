/*
 * onCreate stores the running Application in a static field, and every static getter resolves
 * against it, so getSharedPreferences and Utils.updatelink work only after onCreate has run. Utils
 * is one shared instance whose answers are fixed strings except updatelink, which reads the
 * preferences on every call, so a newly stored link takes effect on the next call.
 */
package com.wellavel.material.lite;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's Application: it hands the default preferences and the app's own identity to the
 * activities through static getters.
 */
public class ProtectedBaseApplication extends Application {
    private static ProtectedBaseApplication instance;
    private static final Utils utils = new Utils();

    @Override
    public void onCreate() {
        super.onCreate();
        // getSharedPreferences passes this field as the context, so nothing may call it before
        // this line has run.
        instance = this;
    }

    public static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    public static Utils getUtils() {
        return utils;
    }

    /**
     * The genuine app's label and package, written here and never read back from the running app,
     * so that VPNActivity can refuse a copy that was repackaged under another name.
     */
    public static class Utils {

        public String name() {
            return "Lite VPN";
        }

        public String packagename() {
            return "com.wellavel.material.lite";
        }

        /**
         * The address of the online server update: the "updatelink" preference where one is
         * stored, else the app's own update address.
         */
        public String updatelink() {
            return getSharedPreferences().getString("updatelink", "https://updates.example/updatecfg.json");
        }
    }
}
