/*
 * Sets up the main screen and drives the server-config update flow. On first launch it copies two
 * bundled raw resources into the app's files directory. It then exits the process when the app
 * label or package name differs from the values in ProtectedBaseApplication's utils, and otherwise
 * shows TabFragment under a navigation drawer. Updates arrive as files/updatecfg.json, either
 * downloaded by AsyncURL or copied from a user-picked file in onActivityResult; both paths then
 * call UpdateAccounts. When the file's Version differs from the stored curver, UpdateAccounts
 * shows a dialog whose Update button lets UpdateServers copy that file over configcfg.json and
 * rebuild the tabs. The drawer also offers an account dialog that stores user and vpnpass in
 * shared preferences and can start accInfo to fetch and show the account's status.
 */
package com.wellavel.material.lite;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.wellavel.material.lite.fragments.TabFragment;
import com.wellavel.material.lite.utils.HttpHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class VPNActivity extends AppCompatActivity {
    private Toolbar toolbar;
    NavigationView mNavigationView;
    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;
    DrawerLayout mDrawerLayout;
    /**
     * Last path returned by the file chooser, set in onActivityResult just before that file is
     * read.
     */
    private String path;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");

        /**
         * Must be called before super.onCreate !!!
         */
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // This true is overwritten by the preference read below; the preference default of true is
        // what makes a fresh install count as a first launch.
        boolean first = true;
        /**
         * Now set your layout !
         */
        setContentView(R.layout.activity_main);

        first = ProtectedBaseApplication.getSharedPreferences().getBoolean("First01", true);

        // requestPermissions returns at once and the answer arrives later in
        // onRequestPermissionsResult, so both imports run before the user responds; they write
        // only under getFilesDir(), which needs no storage permission.
        if (first) {

            String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, 1);
            ImportServer();
            ImportJson();
        }
        // Written false on every launch and after the imports whatever their outcome, so the
        // bundled copies are made at most once until preferences are cleared; commit() writes
        // synchronously.
        ProtectedBaseApplication.getSharedPreferences().edit().putBoolean("First01", false).commit();

        ApplicationInfo applicationInfo = getApplicationInfo();
        String appName = (String) getPackageManager().getApplicationLabel(applicationInfo);

        // Either mismatch shows a toast and ends the process with System.exit(0) before any of the
        // view setup below runs.
        if (!appName.equals(ProtectedBaseApplication.getUtils().name())
                || !getPackageName().equals(ProtectedBaseApplication.getUtils().packagename())) {
            Toast.makeText(this, "Please download the real apk of this app! Fuck you remodder .!.", Toast.LENGTH_LONG)
                    .show();
            System.exit(0);

        }

        // The LinearLayout used as the Snackbar anchor by UpdateServers and by
        // AsyncURL.onPostExecute.
        main = findViewById(R.id.main);

        /**
         * Sets Drawerlayout
         */
        mDrawerLayout = findViewById(R.id.drawerLayout);

        mNavigationView = findViewById(R.id.shitstuff);

        mFragmentManager = getSupportFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        // UpdateServers runs the same replace again later, so a fresh TabFragment is built against
        // the new config.
        mFragmentTransaction.replace(R.id.containerView, new TabFragment()).commit();

        /**
         * Setup click events on the Navigation View Items.
         */

        mNavigationView.setNavigationItemSelectedListener(new NavigationListener());

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app));

        setSupportActionBar(toolbar);

        // The toggle ties the drawer to the toolbar's navigation button; syncState afterwards sets
        // the indicator to match the drawer's current open or closed state.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app, R.string.app);

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mDrawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 1 is the request code passed to requestPermissions in onCreate; any other code
        // falls through and is ignored.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, nothing else to do

                } else {

                    // permission denied, tell the user
                    Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    private LinearLayout main;
    /**
     * Holds the running download started from the Online button; AsyncURL.onPostExecute sets it
     * back to null.
     */
    private AsyncURL asyncUrl;
    /**
     * Result codes returned by AsyncURL.doInBackground and mapped to string resources in its
     * onPostExecute; 0 is the only value treated as success.
     */
    private static final int URL_RESULT_SUCCESS = 0;
    private static final int URL_RESULT_INVALID_URL = 1;
    private static final int URL_RESULT_OPEN_FAIL = 2;
    private static final int URL_RESULT_DL_FAIL = 3;
    private static final int URL_RESULT_TOO_LARGE = 4;

    /**
     * Overwrites files/configcfg.json with the bundled raw configcfg resource; any exception is
     * shown as a long toast and is not rethrown.
     */
    private void ImportJson() {
        try {
            // Open the bundled raw resource as the input stream
            InputStream myInput = getResources().openRawResource(R.raw.configcfg);
            // Path of the config file in the app's files dir
            String outFileName = getFilesDir() + "/configcfg.json";
            // Open the target file as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);
            // transfer bytes from the inputfile to the outputfile
            copyFile(myInput, myOutput);
            //Close the streams
            myInput.close();
            myOutput.flush();
            myOutput.close();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage().toString(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Same copy as ImportJson, but writes the bundled openvpn raw resource to files/OpenVPN.ovpn.
     */
    private void ImportServer() {
        try {
            // Open the bundled raw resource as the input stream
            InputStream myInput = getResources().openRawResource(R.raw.openvpn);
            // Path of the server config in the app's files dir
            String outFileName = getFilesDir() + "/OpenVPN.ovpn";
            // Open the target file as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);
            // transfer bytes from the inputfile to the outputfile
            copyFile(myInput, myOutput);
            //Close the streams
            myInput.close();
            myOutput.flush();
            myOutput.close();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage().toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This copies the downloaded or imported updatecfg.json over the active configcfg.json, then
     * rebuilds the tabs. If the copy throws, the error is toasted and false is returned before the
     * success Snackbar and the resets below.
     */
    private boolean UpdateServers() {
        try {
            // Open the downloaded update config as the input stream
            InputStream myInput = this.openFileInput("updatecfg.json");
            // Path of the active config file
            String outFileName = getFilesDir() + "/configcfg.json";
            // Open the target file as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);
            // transfer bytes from the inputfile to the outputfile
            copyFile(myInput, myOutput);
            //Close the streams
            myInput.close();
            myOutput.flush();
            myOutput.close();
        } catch (Exception e) {

            Toast.makeText(getApplicationContext(), e.getMessage().toString(), Toast.LENGTH_LONG).show();
            return false;
        }
        // The Snackbar is anchored on main, so this must run after onCreate has set that field.
        Snackbar.make(main, "Successfully updated", Snackbar.LENGTH_LONG).show();
        // Both stored integers are set to 0 before the new TabFragment is created below.
        ProtectedBaseApplication.getSharedPreferences().edit().putInt("ServerSpin1", 0).commit();
        ProtectedBaseApplication.getSharedPreferences().edit().putInt("NetSpin1", 0).commit();
        mFragmentManager = getSupportFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.containerView, new TabFragment()).commit();
        return true;
    }

    /**
     * Copies in 1024-byte chunks and writes only the count actually read, so a short last chunk,
     * say 300 bytes, writes exactly 300; empty input writes nothing, and neither stream is closed
     * here because callers close them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Reads files/updatecfg.json line by line and joins the lines with no separator, so a
     * three-line file holding a brace, a key line and a closing brace becomes one line that the
     * JSON parser still accepts; returns an empty string when the file is missing or an
     * IOException occurs.
     */
    private String updateconf(Context context) {
        String ret = "";

        try {
            InputStream inputStream = context.openFileInput("updatecfg.json");

            // openFileInput throws FileNotFoundException rather than returning null when the file
            // is absent, so a missing file ends up in the toast branch below.
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Toast.makeText(this, "ERROR: Importing config", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
        }

        return ret;
    }

    /*
    *
    *
    * JSON UPDATE
    *
    *
    * */
    public void UpdateAccounts() {
        String versionJ = "", newUp = "", message = "";
        try {
            // A missing file gives the empty string, which the JSONObject constructor rejects with
            // a JSONException, so the method returns at the catch after one import-error toast.
            JSONObject versi = new JSONObject(updateconf(this));
            // getString throws when a key is absent, so Version, NewUP and Message must all be
            // present or the method returns without prompting.
            versionJ = versi.getString("Version");
            newUp = versi.getString("NewUP");
            message = versi.getString("Message");

        } catch (JSONException e) {
            return;
        }
        // An empty, missing or unreadable file, or one that lacks a key, never prompts. Otherwise
        // the prompt appears whenever the stored "curver" (default "1.4") differs from Version in
        // either direction, not only when Version is newer.
        if (!updateconf(this).equals("")) {
            if (!ProtectedBaseApplication.getSharedPreferences().getString("curver", "1.4").equals(versionJ)) {
                update(versionJ, newUp, message);
            }
        }
    }


    /**
     * The listeners are attached by slot, not by label: the negative slot carries Update and runs
     * UpdateConfirmListener, while the positive slot carries Cancel. The body shows NewUP after a
     * blank line, so a NewUP of "Added 3 servers" reads "Please update your server", a blank line,
     * then "Added 3 servers"; Message is not shown, only stored on confirm.
     */
    private void update(final String version, final String newUp, final String message) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Server Update");
        alert.setMessage("Please update your server\n\n" + newUp);
        alert.setNegativeButton("Update", new UpdateConfirmListener(version, message));
        alert.setPositiveButton("Cancel", new UpdateDismissListener());
        alert.show();
    }

    /**
     * Reads the file one byte at a time into memory and decodes it with
     * ByteArrayOutputStream.toString(), which uses the platform default charset. If opening fails
     * it toasts and returns an empty string; an IOException while reading returns the bytes read
     * so far.
     */
    private String readFile(String path) {
        int z;
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        InputStream is;

        try {
            is = new FileInputStream(path);
            try {
                while ((z = is.read()) != -1) {
                    os.write(z);
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Toast.makeText(this, "ERROR: Importing config", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            Log.e("tag", e.getMessage());
        }
        return os.toString();
    }


    /**
     * Handles drawer item clicks by comparing the item id against each menu id in turn; at most
     * one branch matches per click.
     */
    class NavigationListener implements NavigationView.OnNavigationItemSelectedListener {

        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {

            // The drawer closes first for every item, before any dialog or activity is opened.
            mDrawerLayout.closeDrawers();


            if (menuItem.getItemId() == R.id.support) {
                // Opens an external web page through ACTION_VIEW, so the device chooses which app
                // handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/sample.page/"));
                startActivity(intent);
            }

            if (menuItem.getItemId() == R.id.update) {
                AlertDialog.Builder alert = new AlertDialog.Builder(VPNActivity.this);
                alert.setTitle("Update");
                alert.setMessage("Choose update option:\n\n" +

                        "1.) Online Update - requires internet connection\n" +
                        "2.) Offline Update - need to import .json file to update\n");
                alert.setPositiveButton("Online", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The update URL comes from ProtectedBaseApplication's utils, and the
                        // download always lands in files/updatecfg.json, the same file that the
                        // Offline path writes.
                        String url = ProtectedBaseApplication.getUtils().updatelink();
                        asyncUrl = new AsyncURL(getFilesDir(), "updatecfg.json");
                        // THREAD_POOL_EXECUTOR runs the task on the shared pool rather than on
                        // AsyncTask's default serial executor, so a running accInfo does not hold
                        // it back.
                        asyncUrl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);


                    }

                });

                alert.setNegativeButton("Offline", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Request code 2 is the one case onActivityResult handles, so the chosen
                        // file's path comes back there.
                        raise_file_selection_dialog(2, R.string.app_name);

                    }

                });

                alert.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alert.show();
            }


            if (menuItem.getItemId() == R.id.exit) {

                new AlertDialog.Builder(VPNActivity.this)
                        .setTitle("Exit")
                        .setMessage("Do you really want to exit?")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Class<?> vpnservice;
                                try {
                                    // The service class is looked up by name at runtime; if it is
                                    // absent, the ClassNotFoundException is rethrown as a
                                    // NoClassDefFoundError.
                                    vpnservice = Class.forName("com.wellavel.material.core.VPNServices");
                                } catch (ClassNotFoundException e) {
                                    throw new NoClassDefFoundError(e.getMessage());
                                }
                                // The service is stopped before System.exit(0) ends the whole
                                // process.
                                stopService(new Intent(VPNActivity.this, vpnservice));
                                System.runFinalization();
                                System.exit(0);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }

            if (menuItem.getItemId() == R.id.guide) {

                new AlertDialog.Builder(VPNActivity.this).setTitle("User Guide")
                        .setMessage("Contact your respective reseller for VPN tutorial!")
                        .setNegativeButton("Ok",
                                null).show();

            }

            if (menuItem.getItemId() == R.id.about) {
                AlertDialog.Builder alert = new AlertDialog.Builder(VPNActivity.this);
                alert.setTitle("About");
                String msg;
                try {
                    // The asset is read in a single read call into a buffer sized by available();
                    // an IOException is rethrown unchecked and is not handled anywhere in this
                    // class.
                    InputStream is = getAssets().open("about.html");
                    int size = is.available();

                    byte[] buffer = new byte[size];

                    is.read(buffer);

                    is.close();

                    msg = new String(buffer);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }

                // Html.fromHtml renders the asset's basic HTML tags as styled text inside the
                // dialog.
                alert.setMessage(Html.fromHtml(msg));

                alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alert.show();
            }
            if (menuItem.getItemId() == R.id.account) {
                AlertDialog.Builder alert = new AlertDialog.Builder(VPNActivity.this);
                LayoutInflater inflater = getLayoutInflater();

                alert.setTitle(getString(R.string.app) + " Account");
                final View dialoglayout = inflater.inflate(R.layout.dialog_account, null);
                // set password
                final EditText edPassword = dialoglayout.findViewById(R.id.edPassword);
                final EditText edUsername = dialoglayout.findViewById(R.id.edUsername);
                // Both fields are filled from the stored vpnpass and user values, with an empty
                // string when none are stored.
                edPassword.setText(ProtectedBaseApplication.getSharedPreferences().getString("vpnpass", ""));
                edUsername.setText(ProtectedBaseApplication.getSharedPreferences().getString("user", ""));
                alert.setView(dialoglayout);
                alert.setPositiveButton("OK", new SaveAccountListener(edPassword, edUsername));
                // This check reads the text just loaded from preferences when the dialog is built,
                // so typing a name into an empty field adds no Status button until the dialog is
                // opened again.
                if (!edUsername.getText().toString().equals(""))
                    alert.setNeutralButton("Status", new StatusListener());
                alert.setNegativeButton("Cancel", new AccountCancelListener());
                alert.show();
            }

            // Returning false tells NavigationView not to show the clicked item as the selected
            // one.
            return false;
        }

        class SaveAccountListener implements DialogInterface.OnClickListener {

            private final EditText edUsername;
            private final EditText edPassword;

            /**
             * Arguments arrive password first and username second, the order NavigationListener
             * passes them at construction.
             */
            SaveAccountListener(EditText password, EditText username) {
                edPassword = password;
                edUsername = username;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {


                // Saves both fields as typed, in two separate commits, with no trimming or checks.
                ProtectedBaseApplication.getSharedPreferences().edit().putString("vpnpass", edPassword.getText().toString()).commit();
                ProtectedBaseApplication.getSharedPreferences().edit().putString("user", edUsername.getText().toString()).commit();
            }
        }


        class AccountCancelListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }


        class StatusListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The try only covers exceptions thrown synchronously by execute(); failures
                // during the background work are handled inside accInfo itself.
                try {
                    new accInfo().execute();
                } catch (Exception e) {
                    Toast.makeText(VPNActivity.this, "Connection Error", Toast.LENGTH_SHORT).show();

                }
            }
        }


    }


    /**
     * Fetches the stored user's account record and shows it in a dialog. onPreExecute blocks the
     * screen with a progress dialog; doInBackground fills the five string fields from the JSON
     * reply; onPostExecute turns the two expiry strings into calendars and builds an HTML summary.
     */
    private class accInfo extends AsyncTask<Void, Void, Void> {
        private String TAG;
        private final VPNActivity outer;


        public accInfo() {
            outer = VPNActivity.this;
        }

        private ProgressDialog pDialog;
        /**
         * These default to empty strings; if the request or parsing fails they stay empty, and
         * "".split(" ") has no index 1, so onPostExecute throws and shows the Connection Error
         * toast.
         */
        private String username = "";
        private String reseller = "";
        private String token = "";
        private String premexp = "";
        private String vipexp = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(outer);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {

            HttpHandler sh = new HttpHandler();

            // Making a request to url and getting response
            String user = ProtectedBaseApplication.getSharedPreferences().getString("user", "");
            try {
                // URL-encodes the name for the query string, so "a b" becomes "a+b"; UTF-8 is
                // always supported, so the empty catch is never reached.
                user = URLEncoder.encode(user, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            // The accounts server's address is a setting: the "accountlink" preference where one
            // is stored, else the app's own.
            String url = ProtectedBaseApplication.getSharedPreferences().getString("accountlink", "https://accounts.example")
                    + "/userInfo?username=" + user;
            String jsonStr = sh.makeServiceCall(url);

            Log.e(TAG, "Response from url: " + jsonStr);

            // With a null reply, parsing is skipped and the fields stay empty.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    username = jsonObj.getString("Username");
                    reseller = jsonObj.getString("Reseller");
                    token = jsonObj.getString("Tokens");
                    premexp = jsonObj.getString("PremiumExpiration");
                    vipexp = jsonObj.getString("VIPExpiration");


                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    // The posted runnables have empty run() bodies, so a parse or network failure
                    // only becomes visible through the toast in onPostExecute.
                    outer.runOnUiThread(new JsonErrorRunnable());
                }

            } else {
                Log.e(TAG, "Couldn't get json from server.");
                outer.runOnUiThread(new NoResponseRunnable());

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            try {
                if (pDialog.isShowing())
                    pDialog.dismiss();
                AlertDialog.Builder alert = new AlertDialog.Builder(outer);

                alert.setTitle("Account Status");
                // Each expiry string must be year-month-day, one space, then hour:minute:second;
                // any other shape throws here or in Integer.valueOf below and is caught by the
                // outer catch.
                String[] premexptemp = premexp.split(" ");
                String[] premexpdate = premexptemp[0].split("-");
                String[] premexptime = premexptemp[1].split(":");
                String[] vipexptemp = vipexp.split(" ");
                String[] vipexpdate = vipexptemp[0].split("-");
                String[] vipexptime = vipexptemp[1].split(":");
                String stat = "<b>Username:</b> " + username + "<br>" +
                        "<b>Account Type:</b> ";

                // The month text is 1-based while GregorianCalendar's months are 0-based, hence
                // the minus one, so a month field of "05" becomes 4.
                GregorianCalendar exp = new GregorianCalendar(Integer.valueOf(premexpdate[0]), (Integer.valueOf(premexpdate[1]) - 1), Integer.valueOf(premexpdate[2]), Integer.valueOf(premexptime[0]), Integer.valueOf(premexptime[1]), Integer.valueOf(premexptime[2]));
                GregorianCalendar vipexpcal = new GregorianCalendar(Integer.valueOf(vipexpdate[0]), (Integer.valueOf(vipexpdate[1]) - 1), Integer.valueOf(vipexpdate[2]), Integer.valueOf(vipexptime[0]), Integer.valueOf(vipexptime[1]), Integer.valueOf(vipexptime[2]));
                GregorianCalendar cal = new GregorianCalendar();

                // !cal.after(exp) counts the account as Premium when the current time is at or
                // before expiry; the same test for VIP only appends ", VIP" and never prints an
                // expired VIP label.
                if (!cal.after(exp)) {
                    stat += "Premium";
                } else {
                    stat += "Expired";
                }
                if (!cal.after(vipexpcal)) {
                    stat += ", VIP";

                }
                // Only the exact string "1" marks a reseller, and only then is the token count
                // shown.
                if (reseller.equals("1")) {
                    stat += ", Reseller<br>" +
                            "<b>Tokens:</b> " + token;
                }
                stat += "<br>";
                // For an active premium plan with an expired VIP plan and a reseller value of "0",
                // the message reads Username, then Account Type: Premium, then the Premium
                // Expiration and Remaining Days lines.
                if (!cal.after(exp)) {
                    stat += "<b>Premium Expiration:</b> " + convertedDate(premexp);
                    stat += "<br><b>Remaining Days:</b> " + RemainDays(premexp);
                }
                if (!cal.after(vipexpcal)) {
                    stat += "<br><b>VIP Expiration:</b> " + convertedDate(vipexp);
                    stat += "<br><b>Remaining Days:</b> " + RemainDays(vipexp);

                }
                alert.setMessage(Html.fromHtml(stat));

                alert.setNegativeButton("Ok", new AccountStatusOkListener());
                alert.show();
            } catch (final Exception e) {


                // Any exception while building the dialog, including a NumberFormatException from
                // a malformed date part, ends in this toast and no dialog appears.
                Toast.makeText(outer, "Connection Error", Toast.LENGTH_SHORT).show();

            }


        }

        class JsonErrorRunnable implements Runnable {

            @Override
            public void run() {
            }
        }

        class NoResponseRunnable implements Runnable {

            @Override
            public void run() {
            }
        }

        class AccountStatusOkListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        }

        /**
         * Uses only the date part: calendar.set(y, m, d) keeps the current time of day, and the
         * difference from a second "now" is divided by 86,400,000 ms with truncation toward zero.
         * For a date ten days ahead, the difference is ten days minus the few ms between the two
         * getInstance calls, which truncates to 9 when that gap is non-zero.
         */
        private long RemainDays(String date) {
            String[] dateAndTime = date.split(" ");
            String[] dateParts = dateAndTime[0].split("-");
            Calendar calendar = Calendar.getInstance();

            // sets new values
            calendar.set((Integer.valueOf(dateParts[0])), (Integer.valueOf(dateParts[1]) - 1),
                    (Integer.valueOf(dateParts[2])));

            Calendar calendar2 = Calendar.getInstance();
            // Daylight-saving shifts between the two instants change the millisecond difference
            // too, since whole days are not converted separately.
            long days = (calendar.getTimeInMillis() - calendar2
                    .getTimeInMillis()) / (1000 * 60 * 60 * 24);
            return days;
        }

        /**
         * Builds "Month day, year" from the raw digit strings, so a month part "03" and a day part
         * "07" give "March 07, " followed by the year part unchanged.
         */
        private String convertedDate(String date) {
            String converteddate = "";
            String[] dateAndTime = date.split(" ");
            String[] dateParts = dateAndTime[0].split("-");
            // Integer.valueOf accepts the leading zero, so "03" matches case 3; a value outside 1
            // to 12 adds no month name and leaves only the day and year.
            switch (Integer.valueOf(dateParts[1])) {
                case 1: {
                    converteddate += "January ";
                    break;
                }
                case 2: {
                    converteddate += "February ";
                    break;
                }
                case 3: {
                    converteddate += "March ";
                    break;
                }
                case 4: {
                    converteddate += "April ";
                    break;
                }
                case 5: {
                    converteddate += "May ";
                    break;
                }
                case 6: {
                    converteddate += "June ";
                    break;
                }
                case 7: {
                    converteddate += "July ";
                    break;
                }
                case 8: {
                    converteddate += "August ";
                    break;
                }
                case 9: {
                    converteddate += "September ";
                    break;
                }
                case 10: {
                    converteddate += "October ";
                    break;
                }
                case 11: {
                    converteddate += "November ";
                    break;
                }
                case 12: {
                    converteddate += "December ";
                    break;
                }
            }
            converteddate += dateParts[2] + ", " + dateParts[0];

            return converteddate;
        }
    }

    protected void raise_file_selection_dialog(int request_code, int prompt_id) {
        final Class<?> fileDialog;
        try {
            // The chooser activity is loaded by class name; if it is absent, the
            // ClassNotFoundException is rethrown as a NoClassDefFoundError.
            fileDialog = Class.forName("com.wellavel.material.lite.fragments.FileDialog");
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        // Starts browsing at /sdcard with directory selection off; SELECTION_MODE and
        // OPTION_ONE_CLICK_SELECT are passed through as given, and the prompt text comes from the
        // string resource passed in.
        Intent intent = new Intent(VPNActivity.this, fileDialog)
                .putExtra("START_PATH", "/sdcard")
                .putExtra("CAN_SELECT_DIR", false)
                .putExtra("SELECTION_MODE", 1)
                .putExtra("OPTION_ONE_CLICK_SELECT", false)
                .putExtra("OPTION_PROMPT", resString(prompt_id));
        // The result comes back through onActivityResult with the same request code, which for the
        // Offline button is 2.
        startActivityForResult(intent, request_code);
    }

    protected String resString(int id) {
        return getResources().getString(id);
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // A cancelled chooser returns a non-OK result and does nothing; among OK results, only
        // request code 2 is handled.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2: {
                    if (resultCode == RESULT_OK) {
                        // RESULT_PATH holds the path the file chooser returned. readFile() reads that
                        // file in full.
                        path = data.getStringExtra("RESULT_PATH");

                        try {
                            // FileWriter replaces any earlier updatecfg.json, including one left
                            // by an Online download, and encodes the text with the default
                            // charset.
                            File file = new File(getFilesDir() + "/updatecfg.json");

                            FileWriter fW = new FileWriter(file);
                            // If readFile failed it returns an empty string, which is written as
                            // an empty file that UpdateAccounts then ignores without prompting.
                            fW.write(readFile(path));

                            fW.flush();
                            fW.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An IOException while writing returns here, so UpdateAccounts is not
                            // called with a partly written file.
                            return;
                        }
                    }


                    // This runs only once updatecfg.json has been written.
                    UpdateAccounts();
                    break;
                }

            }
        }
    }

    /*
     *
     * ASYNC URL(Retrieve JSON tools)
     * */
    class AsyncURL extends AsyncTask<String, Void, Integer> {
        /**
         * Downloads one URL into parentDir/tmpFileName and reports one of the URL_RESULT codes;
         * onPostExecute turns that code into either an update check or an error Snackbar.
         */
        private ProgressDialog pDialog;
        private final VPNActivity outer;
        private File parentDir = null;
        private String tmpFileName = null;

        public AsyncURL(File parentDir, String tmpFileName) {
            outer = VPNActivity.this;
            this.parentDir = parentDir;
            this.tmpFileName = tmpFileName;
        }

        /**
         * The nested catches decide the code: errors while creating or writing the file give
         * DL_FAIL, IOExceptions from the URL or openStream give OPEN_FAIL, and other exceptions
         * give INVALID_URL. A malformed URL throws MalformedURLException, an IOException, so it
         * reports OPEN_FAIL.
         */
        @Override
        protected Integer doInBackground(String... urls) {
            try {
                try {
                    URL url = new URL(urls[0]);

                    int dl_size = 0;
                    InputStream is = url.openStream();

                    File fp = new File(parentDir, tmpFileName);
                    try {
                        FileOutputStream out = new FileOutputStream(fp);
                        byte[] buf = new byte[4096];
                        while (true) {
                            int count = is.read(buf, 0, buf.length);
                            if (count == -1) {
                                break; // eof
                            }
                            out.write(buf, 0, count);
                            dl_size += count;

                            // only download to a max 2mb file
                            if (dl_size > 2 * 1024 * 1024) {
                                out.close();
                                is.close();
                                // return too large
                                return URL_RESULT_TOO_LARGE;
                            }
                        }
                        out.close();
                        is.close();
                        return URL_RESULT_SUCCESS;
                    } catch (FileNotFoundException e) {
                        // A failure here leaves whatever was already written in the file;
                        // UpdateAccounts only runs on success.
                        return URL_RESULT_DL_FAIL;
                    } catch (IOException e) {
                        return URL_RESULT_DL_FAIL;
                    }

                } catch (IOException e) {
                    return URL_RESULT_OPEN_FAIL;
                }
            } catch (Exception e) {
                return URL_RESULT_INVALID_URL;
            }
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(outer);
            pDialog.setMessage("Updating...");
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected void onPostExecute(Integer result_code) {
            int resid;
            // Integer.compareTo returns 0 on equal values, so each branch matches one code;
            // success calls UpdateAccounts instead of showing a Snackbar.
            if (result_code.compareTo(URL_RESULT_SUCCESS) == 0) {
                resid = R.string.import_success;

                outer.UpdateAccounts();
            } else if (result_code.compareTo(URL_RESULT_INVALID_URL) == 0)
                resid = R.string.import_url_invalid;
            else if (result_code.compareTo(URL_RESULT_OPEN_FAIL) == 0)
                resid = R.string.import_url_open_fail;
            else if (result_code.compareTo(URL_RESULT_DL_FAIL) == 0)
                resid = R.string.import_url_dl_fail;
            else if (result_code.compareTo(URL_RESULT_TOO_LARGE) == 0)
                resid = R.string.import_url_too_large;
            else
                resid = R.string.import_url_unknown;

            // Cleared before the Snackbar and dismissal so a later Online tap starts a fresh task.
            asyncUrl = null;
            if (result_code.compareTo(URL_RESULT_SUCCESS) != 0)
                Snackbar.make(main, getResources().getString(resid), Snackbar.LENGTH_LONG).show();

            // The progress dialog is dismissed after UpdateAccounts, which may already have shown
            // the update prompt.
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }

    /**
     * UpdateServers runs first. The new version is stored only after it succeeds, so the same
     * Version does not prompt again. The update's Message is saved alongside it under "Message".
     */
    class UpdateConfirmListener implements DialogInterface.OnClickListener {
        private final VPNActivity outer;
        private final String version;
        private final String message;

        UpdateConfirmListener(String version, String message) {
            outer = VPNActivity.this;
            this.version = version;
            this.message = message;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (outer.UpdateServers()) {
                ProtectedBaseApplication.getSharedPreferences().edit().putString("curver", version).commit();
                ProtectedBaseApplication.getSharedPreferences().edit().putString("Message", message).commit();
            }
            // The dialog closes whether or not the copy succeeded; on failure, curver is
            // unchanged, so the same Version prompts again on the next check.
            dialog.cancel();
        }
    }


    /**
     * Only closes the dialog; curver stays as it was, so the next UpdateAccounts call with the
     * same Version prompts again.
     */
    class UpdateDismissListener implements DialogInterface.OnClickListener {
        private final VPNActivity outer;

        UpdateDismissListener() {
            outer = VPNActivity.this;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

}
