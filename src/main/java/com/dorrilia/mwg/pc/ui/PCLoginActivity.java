/*
 * Gates parental-control actions behind a login and then carries out the action named by the
 * launching intent's "Action" extra. A button tap hashes the password and, when online, hands the
 * name, hash and stored token to FilterClient, which reports back through messageHandler: what 201
 * runs handleAction and what 202 opens an error dialog chosen by arg1. handleAction then starts
 * device-admin enrolment and initialization, the settings screen, uninstall, app listing or a
 * server upload. Background work runs in three AsyncTasks that show a progress dialog and finish
 * the activity when they end, and onActivityResult resumes the StartUp flow after the system
 * screens return.
 */
package com.dorrilia.mwg.pc.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.filter.FilterClient;
import com.dorrilia.mwg.pc.filter.LoginState;
import com.dorrilia.mwg.pc.filter.LoginStore;
import com.dorrilia.mwg.pc.filter.TokenStore;
import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.AppLockerLauncher;
import com.dorrilia.mwg.pc.applicationlocker.AppLockerManager;
import com.dorrilia.mwg.pc.applicationlocker.AppsDatabase;
import com.dorrilia.mwg.pc.applicationlocker.ApplicationListActivity;
import com.dorrilia.mwg.pc.applicationlocker.MGDeviceAdmin;
import com.dorrilia.mwg.pc.applicationlocker.TopApplication;
import com.dorrilia.mwg.pc.server.ServerClient;
import com.dorrilia.mwg.pc.server.TimeUtil;
import com.dorrilia.mwg.ui.activities.MPCBrowserMain;
import com.dorrilia.mwg.util.PCUtils;
import com.dorrilia.mwg.util.DebugLog;

public class PCLoginActivity extends Activity {

    /**
     * Saved account data: the stored name pre-fills the login field, and when the filter is active
     * a tap is rejected unless the typed login equals it.
     */
    private LoginStore accountStore;
    /**
     * Request code for PCSettingsActivity; onActivityResult matches it to run the delayed
     * startup-preference reset instead of initialization.
     */
    private int settingsRequestCode = 223;
    //code for usage access settings
    private int usageRequestCode = 1000;
    /**
     * Persistent flag for whether the filter is active; it picks the login path on a tap, drives
     * the status text in onStart, and InitializeTask sets it to true.
     */
    private LoginState filterState;
    private FilterClient loginRequester;
    private TextView filterStatusView;
    private EditText loginField;
    private EditText passwordField;
    // SHA-256 of the password of the last login tap; the field keeps what the user typed
    private String passwordHash;
    private EditText userNameField;
    /**
     * Supplies the stored token that is both sent to validateUser and used to derive the numeric
     * uninstall passcode.
     */
    private TokenStore passcodeGenerator;
    private String logTag = this.getClass().getSimpleName();
    /**
     * Base delay in milliseconds; onActivityResult sleeps twice this (600 ms) before touching the
     * startup preference.
     */
    private int splashDelay = 300;
    /**
     * Default action, always replaced in onCreate by the intent's "Action" extra.
     */
    private String launchAction = "ParentalControlOnOff";

    /**
     * Runs the requested action after a successful login (message 201). It first stores the typed
     * login and the password hash in AppLockManager, so every branch below sees the credentials of
     * this tap; action names that match no branch do nothing further.
     */
    private void handleAction(String action) {

        AppLockManager.init(getApplicationContext()).setLoginUserName(loginField.getText().toString());
        AppLockManager.init(getApplicationContext()).setLoginPassword(passwordHash);

        if (action.equals("StartUp")) {

            //update the startup preference
            SharedPreferences startupPrefs = getSharedPreferences("launch_from_settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor startupEditor = startupPrefs.edit();
            startupEditor.putBoolean("launch_login", true);
            startupEditor.commit();

            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName me = new ComponentName(this, MGDeviceAdmin.class);
            // Without an active admin, the system enrolment screen comes first; its result arrives
            // in onActivityResult under code 111, which falls into the final branch and runs the
            // same initialization and usage-access prompt as the else branch here.
            if (!dpm.isAdminActive(me)) {

                Intent deviceAdmin = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);

                deviceAdmin.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                deviceAdmin.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, me);
                deviceAdmin.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, Html.fromHtml(getResources().getString(R.string.DA_Description)));
                try {
                    startActivityForResult(deviceAdmin, 111);
                } catch (Exception e) {
                    Log.e(logTag, "Exception while enabling the device admin::" + e);
                }

            } else {

                startInitialization();

                // Usage-access checks apply only from API 21 upward, as KITKAT_WATCH is API 20.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {

                    if (needsUsageAccess(getApplicationContext())) {
                        AlertDialog.Builder builderx = new AlertDialog.Builder(PCLoginActivity.this);
                        builderx.setTitle(getString(R.string.WarningWelcome))
                                .setMessage(String.format(getString(R.string.Apps_usage_message), getString(R.string.ApplicationName)))
                                .setPositiveButton(getString(R.string.Commons_Enable), usageSettingsListener).show();
                    }
                }

            }

        } else if (action.equals("ParentalControlOnOff")) {

            Intent intent = new Intent(PCLoginActivity.this, PCSettingsActivity.class);
            // The settings screen gets the hash rather than the typed password, plus the action
            // name.
            intent.putExtra("pass", passwordHash);
            intent.putExtra("Action", action);
            startActivityForResult(intent, settingsRequestCode);
            finish();

        } else if (action.equals("UninstallParentalControl")) {

            uninstallApp();

        } else if (action.equals("ManageAppsRAC")) {

            new LoadAppsTask().execute();

        } else if (action.equals("UpdateAppstoServerRAC")) {
            // Settings are exported before the upload task builds its payload.
            PCUtils.exportSettings();
            new UpdateServerTask().execute();
        }

    }

    /**
     * Reports true only when an active network exists and is connected; null network info counts
     * as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Returns true unless AppOps reports MODE_ALLOWED for usage stats, so MODE_DEFAULT,
     * MODE_IGNORED and a NameNotFoundException for the app's own package all count as needing
     * access. Static, so other classes can call it with any Context.
     */
    @SuppressLint("NewApi")
    public static boolean needsUsageAccess(Context context) {
        boolean hasNoPermission = true;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            if (mode == AppOpsManager.MODE_ALLOWED) {
                hasNoPermission = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return hasNoPermission;
    }

    private void startInitialization() {
        new InitializeTask().execute();
    }

    /**
     * Receives FilterClient results on the main thread: 201 runs launchAction, and 202 maps arg1
     * values 1 to 4 to dialog ids of the same number. Any other arg1 leaves id at 0, which
     * onCreateDialog and onPrepareDialog handle in their default branches with the
     * Connection_Error text.
     */
    private Handler messageHandler = new Handler() {
        // Reacts to the login result posted by the filter client
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 201: {
                    handleAction(launchAction);
                }
                break;

                case 202: {
                    int id = 0;

                    switch (msg.arg1) {
                        case 1:
                            id = 1;
                            break;
                        case 2:
                            id = 2;
                            break;
                        case 3:
                            id = 3;
                            break;
                        case 4:
                            id = 4;
                            break;
                        default:
                            break;
                    }

                    // showDialog builds each id once through onCreateDialog and then calls
                    // onPrepareDialog on every display, which is where the real message text is
                    // set.
                    showDialog(id);
                }
                break;
            }
        }
    };

    private void closeActivity() {
        finish();
    }

    /**
     * Asks for confirmation, then on OK validates the password hash, deletes all apps on the
     * server and deletes the debug log. Any exception in those steps shows the
     * DecrimentInstallCountFail toast and stops before the device admin is removed or the
     * uninstall screen opens.
     */
    private void uninstallApp() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(PCLoginActivity.this);
            builder.setTitle(android.R.string.dialog_alert_title);
            builder.setMessage(getString(R.string.un_install_confirmation));
            builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        FilterClient instance = new FilterClient(getApplicationContext());
                        instance.validate(passwordHash, messageHandler);
                        ServerClient tempServerClient = new ServerClient(getApplicationContext());
                        tempServerClient.deleteAllAppsOnServer();
                        DebugLog.deleteLogFile();
                    } catch (Exception e) {
                        Toast toast = Toast.makeText(PCLoginActivity.this, getString(R.string.DecrimentInstallCountFail), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 10, 10);
                        toast.show();
                        return;
                    }
                    DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName me = new ComponentName(getApplicationContext(), MGDeviceAdmin.class);
                    // Allows the current app and unlocks "manage_apps" so the lock service does
                    // not block the system uninstall screen.
                    TopApplication.appAllowed = true;
                    AppLockManager.init(getApplicationContext()).lockAndCheckApp("manage_apps", false, "0", false);
                    // An active device admin has to be deactivated before Android lets the package
                    // be uninstalled, so it is removed before ACTION_DELETE is sent.
                    if (dpm.isAdminActive(me)) {
                        dpm.removeActiveAdmin(me);
                    }
                    Uri packageURI = Uri.parse("package:com.dorrilia.mwg");
                    Intent uninstall_intent = new Intent(Intent.ACTION_DELETE, packageURI);
                    startActivity(uninstall_intent);
                    closeActivity();
                    finish();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.e(logTag, "::Exception while uninstalling MG Browser::", e);
        }
    }

    /**
     * Opens the system usage-access settings; when it returns, onActivityResult under
     * usageRequestCode starts initialization whether or not access was granted.
     */
    private OnClickListener usageSettingsListener = new OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            try {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivityForResult(intent, usageRequestCode);
            } catch (Exception e) {
                Log.e("", "Exception startActivity: ", e);
            }
        }
    };

    /**
     * Used by the error dialogs; OK closes the login screen.
     */
    private OnClickListener exitListener = new OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
        }
    };

    /**
     * Used by dialog 2: closes the login screen and opens the extra-licenses URL in the browser
     * activity.
     */
    private OnClickListener licenseListener = new OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
            openExtraLicenses();
        }
    };

    private void openExtraLicenses() {
        try {
            Intent intent = new Intent(PCLoginActivity.this, MPCBrowserMain.class);
            intent.setData(Uri.parse(getString(R.string.ExtraLicensesURL)));
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Log.e(logTag, "Exception while opening extra licenses URL:", e);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After the settings screen, the activity finishes at once while a background thread waits
        // 600 ms and then clears "launch_login" if device admin is active. Without active admin,
        // the flag stays as it was.
        if (requestCode == settingsRequestCode) {

            Thread splashThread = new Thread() {
                @Override
                public void run() {

                    try {
                        sleep(splashDelay * 2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName me = new ComponentName(getApplicationContext(), MGDeviceAdmin.class);
                    if (dpm.isAdminActive(me)) {

                        // update the startup preference
                        SharedPreferences prefs = getApplicationContext().getSharedPreferences("launch_from_settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("launch_login", false);
                        editor.commit();
                    }
                }
            };
            splashThread.start();
            finish();

        } else if (requestCode == usageRequestCode) {

            startInitialization();


        } else {

            startInitialization();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {

                if (needsUsageAccess(getApplicationContext())) {
                    AlertDialog.Builder builderx = new AlertDialog.Builder(PCLoginActivity.this);
                    builderx.setTitle(getString(R.string.WarningWelcome))
                            .setMessage(String.format(getString(R.string.Apps_usage_message), getString(R.string.ApplicationName)))
                            .setPositiveButton(getString(R.string.Commons_Enable), usageSettingsListener).show();
                }
            }

        }
    }

    /**
     * Records in LoginStore that the user backed out of this screen.
     */
    public void onBackPressed() {
        super.onBackPressed();
        LoginStore acctStore = new LoginStore(this);
        acctStore.setSettingsBackPressed(true);
    }

    // Create UI on demand, controls will be populated and control event handlers wired when the dialog is displayed
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 1:
                dialog = new AlertDialog.Builder(PCLoginActivity.this).setTitle(
                        android.R.string.dialog_alert_title).setMessage("Some message").setPositiveButton(
                        android.R.string.ok, exitListener).setNegativeButton(android.R.string.cancel, null).create();
                break;

            case 2:
                dialog = new AlertDialog.Builder(PCLoginActivity.this).setTitle(
                        android.R.string.dialog_alert_title).setMessage("Some message").setPositiveButton(
                        android.R.string.ok, licenseListener).setNegativeButton(android.R.string.cancel, null).create();
                break;

            case 3:
                dialog = new AlertDialog.Builder(PCLoginActivity.this).setTitle(
                        android.R.string.dialog_alert_title).setMessage("Some message").setPositiveButton(
                        android.R.string.ok, exitListener).setNegativeButton(android.R.string.cancel, null).create();
                break;

            case 4:
                dialog = new AlertDialog.Builder(PCLoginActivity.this)
                        .setTitle(getString(R.string.Welcome_Dialog_Title))
                        .setMessage(getString(R.string.Trial_Expired_Message))
                        .setNegativeButton(getString(R.string.ok), exitListener).show();
                break;
            default:
                dialog = new AlertDialog.Builder(PCLoginActivity.this).setTitle(
                        android.R.string.dialog_alert_title).setMessage("Some message").setPositiveButton(
                        android.R.string.ok, exitListener).setNegativeButton(android.R.string.cancel, null).create();
        }

        return dialog;
    }

    // Set text properties of the UI elements we created dynamically that can change on run time
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 1:
                if (dialog instanceof AlertDialog) {
                    AlertDialog errorDialog = (AlertDialog) dialog;
                    errorDialog.setMessage(getString(R.string.Not_activated));
                    errorDialog.show();
                }
                break;

            case 2:
                if (dialog instanceof AlertDialog) {
                    AlertDialog errorDialog = (AlertDialog) dialog;
                    errorDialog.setMessage(getString(R.string.Max_limit_reached));
                    errorDialog.show();
                }
                break;

            case 3:
                if (dialog instanceof AlertDialog) {
                    AlertDialog errorDialog = (AlertDialog) dialog;
                    errorDialog.setMessage(getString(R.string.Wrong_password));
                    errorDialog.show();
                }
                break;

            case 4:
                if (dialog instanceof AlertDialog) {
                    AlertDialog trialDialog = (AlertDialog) dialog;
                    trialDialog.setMessage(getString(R.string.Trial_Expired_Message));
                    trialDialog.show();
                }
                break;

            default:
                if (dialog instanceof AlertDialog) {
                    AlertDialog errorDialog = (AlertDialog) dialog;
                    errorDialog.setMessage(getString(R.string.Connection_Error));
                    errorDialog.show();
                }
        }
    }


    /**
     * Reads the action, builds the stores, fills in saved credentials, warns when offline and
     * wires the buttons; launch and close decisions are made here and in the click handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize state manager and login client if needed
        launchAction = getIntent().getStringExtra("Action");
        loginRequester = new FilterClient(this);

        // Initialize persistent state storage
        filterState = new LoginState(this);
        accountStore = new LoginStore(this);
        passcodeGenerator = new TokenStore(this);

        // Select the layout for the view
        Window w = getWindow();
        // requestFeature must be called before setContentView, and setFeatureDrawableResource
        // after it.
        w.requestFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.pcloginactivity);
        w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);

        filterStatusView = findViewById(R.id.filter_status);
        loginField = findViewById(R.id.PCLoginActivity_etLogin);
        passwordField = findViewById(R.id.PCLoginActivity_etPassword);
        userNameField = findViewById(R.id.PCLoginActivity_etUserName);

        // For the on/off action with no saved name, the browser opens and the activity finishes;
        // finish only schedules closing, so the rest of onCreate still runs.
        if (launchAction.equals("ParentalControlOnOff")) {
            if (accountStore.getSavedName() == null) {
                Intent intent = new Intent(PCLoginActivity.this, MPCBrowserMain.class);
                startActivity(intent);
                finish();
            }
        }

        // Set login text to user name if user already logged in
        if (accountStore.getSavedName() != null) {
            loginField.setText(accountStore.getSavedName());
            userNameField.setText(accountStore.getUsername());
            passwordField.requestFocus();
        }
        // The user-name field stays hidden; each tap copies the login text into it, so it always
        // matches the login field.
        userNameField.setVisibility(View.GONE);

        // Hook the event handler for the login button
        Button btn = findViewById(R.id.PCLoginActivity_LoginBtn);

        //check internet connection for login

        if (!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PCLoginActivity.this);
            builder.setTitle(android.R.string.dialog_alert_title);
            builder.setMessage(getString(R.string.No_Internet_Msg));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setNegativeButton(android.R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        // Validates input and starts the login request. Nothing happens if any field is empty.
        // When the filter is active, the login must equal the stored name, otherwise a
        // wrong-password dialog appears. A matching derived passcode uninstalls directly for the
        // uninstall action, skipping the server. Everything else goes to the server only when
        // online, and the result arrives in messageHandler.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String password = passwordField.getText().toString();
                // The token is read before any checks; a null token fails below when its length is
                // taken.
                String tempString = passcodeGenerator.getToken();

                userNameField.setText(loginField.getText().toString());

                if (!loginField.getText().toString().equals("")
                        && !passwordField.getText().toString().equals("")
                        && !userNameField.getText().toString().equals("")) {

                    // Only the SHA-256 of the trimmed password is kept and sent; the untrimmed
                    // text in password is what the derived passcode is compared against.
                    passwordHash = new PCUtils(getApplicationContext()).sha256(passwordField.getText().toString().trim());

                    if (filterState.getState()) {

                        if (loginField.getText().toString().equals(accountStore.getName())) {

                            // Passcode derived from the stored token
                            int size = tempString.length();
                            int x = (tempString.charAt(size - 1) + 1) * 100000;
                            int w = (tempString.charAt(size - 2) + 2) * 10000;
                            int y = (tempString.charAt(size - 3) + 3) * 1000;
                            int z = (tempString.charAt((size - 4)) + 4) * 100;
                            int xx = ((tempString.charAt((size - 6))) + 5) * 10;
                            int yy = ((tempString.charAt((size - 8))) + 6);
                            String generatedPasscode = Integer.toString(x + w + y + z + xx + yy);
                            if (password.equals(generatedPasscode)) {
                                // A matching passcode takes effect only for the uninstall action;
                                // for any other action the tap continues to the normal server
                                // login below.
                                if (launchAction.equals("UninstallParentalControl")) {
                                    handleAction(launchAction);
                                    return;
                                }
                            }

                            if (TimeUtil.isNetworkOnline(getApplicationContext())) {
                                // The four maintenance actions validate the existing account with
                                // the token; any other action, such as StartUp, registers with the
                                // server instead.
                                if (!(launchAction.equals("UpdateAppstoServerRAC")
                                        || launchAction.equals("ManageAppsRAC")
                                        || launchAction.equals("UninstallParentalControl")
                                        || launchAction.equals("ParentalControlOnOff"))) {
                                    loginRequester.register(loginField.getText().toString(), passwordHash,
                                            userNameField.getText().toString(), messageHandler);
                                } else {
                                    loginRequester.validateUser(tempString, loginField.getText().toString(),
                                            passwordHash, userNameField.getText().toString(), messageHandler);
                                }
                            } else {
                                Toast toast = Toast.makeText(PCLoginActivity.this, R.string.InternetConnectionCheck, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 10, 10);
                                toast.show();
                                return;
                            }
                        } else {
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                builder.setTitle(android.R.string.dialog_alert_title);
                                builder.setMessage(getString(R.string.Wrong_password));
                                builder.setPositiveButton(android.R.string.ok, null);
                                builder.setNegativeButton(android.R.string.cancel, null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } catch (Exception e) {
                                Log.e("", "", e);
                            }
                            return;
                        }

                    } else {

                        if (TimeUtil.isNetworkOnline(getApplicationContext())) {
                            if (!(launchAction.equals("UpdateAppstoServerRAC")
                                    || launchAction.equals("ManageAppsRAC")
                                    || launchAction.equals("UninstallParentalControl")
                                    || launchAction.equals("ParentalControlOnOff"))) {
                                loginRequester.register(loginField.getText().toString(), passwordHash,
                                        userNameField.getText().toString(), messageHandler);

                            } else {
                                loginRequester.validateUser(tempString, loginField.getText().toString(),
                                        passwordHash, userNameField.getText().toString(), messageHandler);
                            }
                        } else {

                            Toast toast = Toast.makeText(PCLoginActivity.this, R.string.InternetConnectionCheck, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 10, 10);
                            toast.show();

                            return;
                        }
                    }
                }
            }
        });

        // Hook into the dismiss the UI when close is pressed
        final Button closeBtn = findViewById(R.id.PCLoginActivity_CloseBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Fills in the sign-up summary as HTML; LinkMovementMethod is needed for its link to
        // respond to taps.
        TextView summaryText = findViewById(R.id.loginsummary);
        Spanned summaryHtml = Html.fromHtml("<p> - The Sample Filter browser does not provide protection against objectionable material until you log in (you only have to log in once)!<br/>- To obtain a log-in and learn how to block objectionable applications, please visit <a href=\"http://www.samplefilter.example\">www.samplefilter.example</a> to sign-up and access the User Guide.</p>");
        summaryText.setText(summaryHtml);
        summaryText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Refreshes the filter status text on every start, reading a new LoginState so changes made
     * elsewhere show up.
     */
    protected void onStart() {
        super.onStart();

        // Show whether the filter is active
        filterStatusView.setText(new LoginState(this).getState() ? getString(R.string.filter_Active)
                : getString(R.string.filter_InActive));

    }

    /**
     * Loads the installed-app list in the background and then opens ApplicationListActivity.
     * Cancelling the progress dialog cancels the task with interruption, and a cancelled AsyncTask
     * skips onPostExecute, so the list screen then does not open.
     */
    class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog = new ProgressDialog(PCLoginActivity.this);

        @Override
        protected Void doInBackground(Void... params) {
            AppLockerManager.getInstance().loadApps(getApplicationContext());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Intent intent = new Intent(PCLoginActivity.this, ApplicationListActivity.class);
            startActivity(intent);
            progressDialog.dismiss();
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    LoadAppsTask.this.cancel(true);
                }
            });
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        }
    }

    /**
     * Reloads the apps, builds a JSON payload from them and posts their status to the server, then
     * reports success or failure in a toast and finishes. Any exception during the upload counts
     * as failure.
     */
    class UpdateServerTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog = new ProgressDialog(PCLoginActivity.this);
        /**
         * Written on the background thread and read in onPostExecute; it stays false unless the
         * server call returns true.
         */
        Boolean updateSucceeded = Boolean.valueOf(false);

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ServerClient tempServerClient = new ServerClient(getApplicationContext());
                AppLockerManager.getInstance().loadApps(getApplicationContext());
                String jsonPayload = tempServerClient.buildAppsPayload(AppLockerManager.getInstance().getApps(), false, true, true, false);

                updateSucceeded = tempServerClient.updateAppsStatusToServer(jsonPayload);
            } catch (Exception e) {
                Log.e(logTag, e.getMessage() + " - " + e.getStackTrace().toString());
                updateSucceeded = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            String updateMessage;
            if (updateSucceeded) {
                updateMessage = getString(R.string.UpdateSuccess);
            } else {
                updateMessage = getString(R.string.UpdateFail);
            }

            Toast toast = Toast.makeText(PCLoginActivity.this, updateMessage, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 10, 10);
            toast.show();

            progressDialog.dismiss();
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    UpdateServerTask.this.cancel(false);
                }
            });
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            // These are set after show and make the dialog non-cancelable, so the cancel listener
            // is not reached from back presses or outside touches.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
    }

    /**
     * Performs first-time setup after login: resets the remote-view notification flag, loads the
     * apps, marks the filter active, locks "manage_apps", exports settings, saves the FCM token
     * and starts the app locker. It then finishes the activity; the progress dialog cannot be
     * cancelled.
     */
    class InitializeTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog = new ProgressDialog(PCLoginActivity.this);

        @Override
        protected Void doInBackground(Void... params) {

            AppsDatabase.setRemoteViewNotified(getApplicationContext(), false);
            AppLockerManager.getInstance().loadApps(getApplicationContext());
            // Marking the state active here is what makes later logins require the stored name and
            // what onStart shows as the active filter.
            filterState.setState(true);
            AppLockManager.init(getApplicationContext()).setAppLocked("manage_apps", true, "0", false);
            // Settings are exported after the filter state and the lock change so that the export
            // includes both.
            PCUtils.exportSettings();

            PCUtils.saveProperty("FCMToken", AppLockManager.init(getApplicationContext()).getFcmToken());
            new AppLockerLauncher().launch(getApplicationContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    InitializeTask.this.cancel(false);
                }
            });
            progressDialog.setMessage(getString(R.string.initializing));
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
    }
}
