/*
 * Runs a tabbed web browser in one activity. Each tab is an MPCWebView inside an inflated
 * RelativeLayout that is added to a ViewFlipper, and the webViews list is kept in the same order
 * as the flipper's children. The webView field points at the tab being shown, and the toolbar,
 * menus, key handlers and chrome client callbacks act on that field. Text from the toolbar's
 * AutoCompleteTextView goes through loadInput, which turns it into a URL or a search URL. Page
 * events come back through the EventDispatcher in onValue and refresh the toolbar. The lifecycle
 * methods call AppLockManager to record a usage start time on resume, report browsing time on
 * pause, and prompt for login on start when no account name is stored.
 */
package com.dorrilia.mwg.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.data.BookmarkLoader;
import com.dorrilia.mwg.data.DownloadItem;
import com.dorrilia.mwg.data.SuggestionCursorAdapter;
import com.dorrilia.mwg.event.EventDispatcher;
import com.dorrilia.mwg.event.EventListener;
import com.dorrilia.mwg.event.ValueListener;
import com.dorrilia.mwg.manager.WebViewManager;
import com.dorrilia.mwg.pc.applicationlocker.AppBlockService;
import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.AppLockerLauncher;
import com.dorrilia.mwg.pc.applicationlocker.TopApplication;
import com.dorrilia.mwg.pc.filter.LoginStore;
import com.dorrilia.mwg.pc.server.ServerClient;
import com.dorrilia.mwg.pc.ui.PCLoginActivity;
import com.dorrilia.mwg.ui.activities.preferences.PreferencesActivity;
import com.dorrilia.mwg.ui.components.MPCWebView;
import com.dorrilia.mwg.ui.history.HistoryUpdater;
import com.dorrilia.mwg.util.AnimationProvider;
import com.dorrilia.mwg.util.AppUtils;
import com.dorrilia.mwg.util.BrowsingTimeTask;
import com.dorrilia.mwg.util.UrlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class MPCBrowserMain extends android.support.v7.app.AppCompatActivity implements View.OnTouchListener, EventListener, ValueListener {
    /**
     * Reused for every fullscreen custom view the chrome client adds to fullscreenContainer,
     * centring it at its own wrapped size.
     */
    static final FrameLayout.LayoutParams CENTER_LAYOUT_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    private View actionBarView;
    private View mainContainer;
    /**
     * The tab now displayed. openTab, closeTab and the switch methods reassign it, so callbacks
     * that read this field act on whichever tab is current, not on the view that raised them.
     */
    private MPCWebView webView;
    private ViewFlipper viewFlipper;
    private WebChromeClient chromeClient;
    /**
     * Parent of the fullscreen custom view; mainContainer is hidden while a custom view sits here.
     */
    private FrameLayout fullscreenContainer;
    /**
     * Non-null exactly while a fullscreen custom view is showing; onKeyUp checks it so that Back
     * leaves fullscreen first.
     */
    private View customView;
    /**
     * Kept so that onHideCustomView can tell the WebView that the custom view was removed.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private ProgressBar progressBar;
    private ImageView updateButton;
    private ImageView stopButton;
    private ImageView tabsButton;
    private AutoCompleteTextView urlText;
    /**
     * Opened in initToolbar and closed in onDestroy; the URL suggestion filter queries it while it
     * is open.
     */
    private BookmarkLoader historyDb = null;
    private GestureDetector gestureDetector;
    /**
     * Index i of this list is the web view inside flipper child i; openTab and closeTab change
     * both together under tabLock. The same list instance is given to WebViewManager, so it sees
     * tabs as they are added and removed.
     */
    private List<MPCWebView> webViews;
    private final Object tabLock = new Object();
    /**
     * Set only when the welcome dialog has started the login screen; onStop then clears the stored
     * launch_login flag.
     */
    private boolean launchedLogin = false;
    @SuppressWarnings("rawtypes")
    private ServerClient serverClient;
    private LoginStore accountStore;
    /**
     * Rebuilt by buildTabDialog before every show, so it lists the tabs as they are at that
     * moment.
     */
    private AlertDialog tabsDialog;
    protected LayoutInflater inflater = null;
    /**
     * Positive button of the welcome dialog shown in onStart. It opens the login screen with the
     * StartUp action; if starting it throws, the error is logged and launchedLogin stays false.
     */
    private DialogInterface.OnClickListener startupListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            try {
                startActivity(new Intent(MPCBrowserMain.this, PCLoginActivity.class).putExtra("Action", "StartUp"));
                launchedLogin = true;
            } catch (Exception e) {
                Log.e("MPCBrowserMain", "Exception startActivity: ", e);
            }
        }
    };
    /**
     * Negative button of the welcome dialog; it loads the new-user URL from resources in the
     * current tab through loadInput.
     */
    private DialogInterface.OnClickListener newUserListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            loadInput(getString(R.string.NewUserURL));
        }
    };
    private DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();

        }
    };
    /**
     * Set in onCreate, so it refers to the most recently created instance of this activity.
     */
    public static MPCBrowserMain current;
    /**
     * {@inheritDoc}
     */
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v7.app.AppCompatActivity#onActivityResult(int, int, android.content.Intent)
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is used by openBookmarks; request code 1, used by openDownloads, is
        // ignored here.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                // The new tab is opened before loading, because openTab repoints webView and the
                // URL below then goes into the new tab.
                if (extras.getBoolean("EXTRA_ID_NEW_TAB")) {
                    openNewTab(false);
                }
                webView.loadedUrl = extras.getString("EXTRA_ID_URL");
                loadInput((extras.getString("EXTRA_ID_URL")));
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items that carry no intent, such as the system's own entries, are left to the default
        // handling.
        if (item == null || item.getIntent() == null) {
            return super.onContextItemSelected(item);
        }
        Bundle extras = item.getIntent().getExtras();
        switch (item.getItemId()) {
            // These item ids must match the ids added by the context menu listeners in
            // setupWebView and initToolbar. Id 15 (send email) starts the item's own mailto intent.
            case 15:
                startActivity(item.getIntent());
                return true;
            // Share sends the URL as the text with an empty subject.
            case 16:
                if (extras != null) {
                    shareText("", extras.getString("EXTRA_ID_URL"));
                }
                return true;
            case 11:
                if (extras != null) {
                    loadInput((extras.getString("EXTRA_ID_URL")));
                }
                return true;
            // Open in new tab puts the tab right after the current one; openTab makes it current,
            // so loadInput fills it.
            case 12:
                if (extras != null) {
                    openTab(false, viewFlipper.getDisplayedChild());
                    loadInput((extras.getString("EXTRA_ID_URL")));
                }
                return true;
            // Download goes through downloadUrl, which first checks external storage.
            case 13:
                if (extras != null) {
                    downloadUrl(extras.getString("EXTRA_ID_URL"));
                }
                return true;
            case 14:
                if (extras != null) {
                    AppUtils.copyToClipboard(MPCBrowserMain.this, extras.getString("EXTRA_ID_URL"), getString(R.string.Commons_UrlCopyToastMessage));
                }
                return true;
            // Cut copies the field text to the clipboard and then empties the URL field.
            case 17:
                if (extras != null) {
                    AppUtils.copyToClipboard(MPCBrowserMain.this, extras.getString("EXTRA_ID_URL"), getString(R.string.Commons_TextCopyToastMessage));
                    urlText.setText("");
                }
                return true;
            case 18:
                if (extras != null) {
                    AppUtils.copyToClipboard(MPCBrowserMain.this, extras.getString("EXTRA_ID_URL"), getString(R.string.Commons_TextCopyToastMessage));
                }
                return true;
            case 20:
                if (extras != null) {
                    urlText.selectAll();
                }
                return true;
            // Paste needs no extras; it replaces the whole URL field with the clipboard text.
            case 19:
                CharSequence clipboardText = AppUtils.getClipboardText(this);
                urlText.setText(clipboardText);
                return true;
            default:
                return super.onContextItemSelected(item);
        }

    }

    /**
     * The order of steps matters: the custom action bar view must be set before initToolbar looks
     * up the URL field in it, and initToolbar must build the list, flipper and field references
     * before the first tab is opened.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this instance through the static field before any other setup runs.
        current = this;
        // Asks for account, storage, phone state and location permissions at runtime through the
        // permissions helper below.
        requestAppPermissions(new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        // The sync manager instance must exist before startSync can be called on it.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setCookie("http://altavista.com/", "; AV_PG=1");
        CookieManager.getInstance().setCookie("http://dailymotion.com/", "family_filter=off");
        CookieManager.getInstance().setCookie("http://search.com/", "filters = {\"web\":1,\"images\":1,\"video\":1}");
        // Tabs and openHomePage read settings through WebViewManager, so the preferences are
        // handed over before any tab is created.
        WebViewManager.getInstance().setPreferences(PreferenceManager.getDefaultSharedPreferences(this));
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The action bar view holds the URL field; initToolbar finds it with
        // actionBarView.findViewById, not through the content view.
        actionBarView = layoutInflater.inflate(R.layout.action_bar_main, null);
        actionBar.setCustomView(actionBarView);
        setProgressBarVisibility(true);
        // The content view must be set before the findViewById calls that follow.
        setContentView(R.layout.main);
        mainContainer = findViewById(R.id.MainContainer);
        fullscreenContainer = (FrameLayout) findViewById(R.id.MainLayout);
        EventDispatcher.getInstance().addEventListener(this);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initToolbar();
        EventDispatcher.getInstance().addValueListener(this);
        // Clears any children that came with the layout, so the flipper starts empty like the
        // webViews list and their indexes stay aligned.
        viewFlipper.removeAllViews();
        applyTabSwitchSetting();
        Intent intent = getIntent();
        // With no URL in the launch intent, the stored version code is updated when it has
        // changed, and the first tab opens with the home page.
        if (intent == null || intent.getData() == null) {
            final int versionCode = AppUtils.getVersionCode(this);
            if (versionCode != PreferenceManager.getDefaultSharedPreferences(this).getInt("LastVersionCode", -1)) {
                SharedPreferences.Editor settingsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                settingsEditor.putInt("LastVersionCode", versionCode);
                settingsEditor.commit();
            }
            openNewTab(true);
        } else {
            // When launched with a URL, the tab opens without the home page and the trimmed intent
            // URL is loaded into it instead.
            openNewTab(false);
            final String url = intent.getDataString().trim();
            if (!TextUtils.isEmpty(url)) {
                loadInput(url);
            }
        }
        initIconDatabase();
        // Notification channels exist only from API 26 on; creating one again with the same id
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createDownloadChannel();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflates the action bar menu whose item ids onOptionsItemSelected handles.
        this.getMenuInflater().inflate(R.menu.actionbar_menu, menu);
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // The dispatcher outlives the activity, so a destroyed one stops receiving its events.
        EventDispatcher.getInstance().removeEventListener(this);
        // Both listener types are removed, matching the two registrations in onCreate.
        EventDispatcher.getInstance().removeValueListener(this);
        try {
            // Runs inside the try so that a failure while clearing the cache or closing the
            // databases is only logged and super.onDestroy still runs.
            webView.clearCache(true);
            if (historyDb != null) {
                historyDb.close();
            }
            WebIconDatabase.getInstance().close();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "::Exception in OnDestroy()::", e);
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The preference decides what the volume keys do. DEFAULT leaves them to the system;
        // SWITCH_TABS cycles tabs; HISTORY moves back and forward; any other value zooms.
        String behaviour = PreferenceManager.getDefaultSharedPreferences(this).getString("GeneralVolumeKeysBehaviour", "DEFAULT");
        if (behaviour.equals("DEFAULT")) {
            return super.onKeyDown(keyCode, event);
        }
        // Returning true consumes the key, so the volume does not change while a custom behaviour
        // is set. For example, HISTORY with volume up calls goBack, and an unknown value with
        // volume down zooms in.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (behaviour.equals("SWITCH_TABS")) {
                    switchToNextTab(false);
                } else {
                    if (behaviour.equals("HISTORY")) {
                        webView.goBack();
                    } else {
                        webView.zoomOut();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (behaviour.equals("SWITCH_TABS")) {
                    switchToPreviousTab(false);
                } else {
                    if (behaviour.equals("HISTORY")) {
                        webView.goForward();
                    } else {
                        webView.zoomIn();
                    }
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onKeyLongPress(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on Back sends the task to the background instead of finishing, so open tabs
        // are kept.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                moveTaskToBack(true);
                return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back first leaves a fullscreen custom view, then steps back in the current tab's
        // history, and with no history left moves the task to the background rather than
        // finishing.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (customView != null) {
                    chromeClient.onHideCustomView();
                } else {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        moveTaskToBack(true);
                    }
                }
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // A URL delivered to the running activity opens in a new tab without the home page;
        // setIntent makes getIntent return this latest intent.
        if (intent.getData() != null) {
            openNewTab(false);
            loadInput(intent.getDataString());
        }
        setIntent(intent);
        super.onNewIntent(intent);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection returns true, including ids not listed here.
        switch (item.getItemId()) {
            case R.id.AddtoHomeScreen:
                createShortcut((webView.getUrl()));
                break;
            case R.id.NewTab:
                openNewTab(true);
                break;
            case R.id.CloseTab:
                closeTab();
                break;
            case R.id.Settings:
                openSettings();
                break;
            case R.id.History:
                openBookmarks();
                break;
            case R.id.Downloads:
                openDownloads();
                break;
            case R.id.ShowTabs:
                showTabsDialog();
                break;
            case R.id.HomeBtn:
                openHomePage();
                break;
            case R.id.PreviousBtn:
                goBackInHistory();
                break;
            case R.id.NextBtn:
                goForwardInHistory();
                break;
            case R.id.Bookmarks:
                openBookmarkEditor();
                break;
            case R.id.ReloadBtn:
                // Reload resubmits the text in the URL field through loadInput instead of
                // reloading the page in the WebView.
                submitUrl();
                break;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Only when the manage_apps lock is active and a start time is recorded (not -1) is the
        // session length in seconds worked out. For example, a start at 1,000,000 ms and a pause
        // at 1,025,000 ms give 25 s, which is over 10, so a BrowsingTimeTask thread reports it.
        // Sessions of 10 s or less are not reported.
        try {
            if (AppLockManager.init(this).isAppLocked("manage_apps")) {
                if (getUsageStartTime() != -1) {
                    Calendar cal = Calendar.getInstance();
                    long currentTime = cal.getTimeInMillis();
                    long timeDifference = ((cal.getTimeInMillis() - getUsageStartTime()) / 1000);
                    if (timeDifference > 10) {
                        new Thread(new BrowsingTimeTask(getApplicationContext(), currentTime, timeDifference, "UpdateBrowsingTime")).start();
                    }
                }
            }
            // Resets the start time to -1 so that a second pause without a resume is not counted
            // again.
            resetUsageStart(-1);
        } catch (Exception e) {

        }
        // Outside the try, so the current tab is paused even when the time reporting throws; other
        // tabs were paused when they were switched away from.
        webView.pauseWebView();
        super.onPause();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {

        super.onRestart();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {

        // Records the start of a browsing session with the current time; onPause reads it back
        // through getUsageStartTime.
        if (AppLockManager.init(this).isAppLocked("manage_apps")) {
            Calendar cal = Calendar.getInstance();
            resetUsageStart(cal.getTimeInMillis());
        }
        webView.resumeWebView();
        super.onResume();
        // On API 21 and above, with the current tab's proxy enabled, the usage access settings
        // screen opens on every resume until needsUsageAccess reports that access is granted.
        if (webView.isProxyEnabled()) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && needsUsageAccess(this)) {
                Intent usageAccessIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                startActivity(usageAccessIntent);
            }
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected void onStart() {
        super.onStart();

        try {
            // A new LoginStore is read on every start; a null or empty account name shows the
            // welcome dialog, whose buttons lead to login or the new-user page. Exceptions here
            // are ignored so that start-up goes on.
            accountStore = new LoginStore(getApplicationContext());
            if (accountStore.getName() == null || accountStore.getName().equals("")) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.Welcome_Dialog_Title))
                        .setMessage(getString(R.string.Welcome_Dialog_Message))
                        .setPositiveButton(getString(R.string.Welcome_Dialog_Yes), startupListener)
                        .setNegativeButton(getString(R.string.Welcome_Dialog_NO), newUserListener).show();
            }
        } catch (Exception e) {

        }

        // The activation toast appears only when the device is neither subscribed nor has the
        // manage_apps lock active.
        if (!AppLockManager.init(getApplicationContext()).isSubscribed() && !AppLockManager.init(getApplicationContext()).isAppLocked("manage_apps")) {
            Toast toast = Toast.makeText(this, getString(R.string.Activate_Toast_Message), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 10, 10);
            toast.show();
        }

        // Runs the service launch and the server query off the UI thread, at background priority.
        new Thread() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);  //Set low priority
                final Context context = TopApplication.getAppContext();
                try {

                    if (AppLockManager.init(context).isAppLocked("manage_apps")) {
                        // Starts the app blocking service only when its static running flag is
                        // false.
                        if (!AppBlockService.serviceRunning) {
                            AppLockerLauncher svcLauncher = new AppLockerLauncher();
                            svcLauncher.launch(context);
                        }

                        serverClient = new ServerClient(context);
                        final String timetoDisplay = serverClient.getBrowsingTimeLeft();

                        // A null answer means there is nothing to show. The toast is posted with
                        // runOnUiThread because this code runs on a worker thread.
                        if (timetoDisplay != null) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast toast = Toast.makeText(getApplicationContext(), timetoDisplay, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 10, 10);
                                    toast.show();
                                }
                            });
                        }
                        serverClient = null;
                    }
                } catch (Exception e) {
                    Log.e("MPCBrowserMain", "Exception in Start Services on App start: " + e.getMessage(), e);
                }
            }

        }.start();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Clears the launch_login flag in the launch_from_settings preferences only when this
        // activity itself started the login screen; commit writes it synchronously.
        if (launchedLogin) {
            SharedPreferences settings;
            SharedPreferences.Editor editor;
            settings = getApplicationContext().getSharedPreferences("launch_from_settings", MODE_PRIVATE);
            editor = settings.edit();
            editor.putBoolean("launch_login", false);
            editor.commit();
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on a tab hides the keyboard and is passed to the gesture detector, whose
        // double-tap listener zooms in; the detector's return value decides whether the touch is
        // consumed.
        hideKeyboard(false);
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Handles the events sent by the web views.
     */
    @Override
    public void onValue(final String eventId, final Object obj) {
        // The type of obj depends on the event id: page started carries the URL as a CharSequence,
        // while the vnd and mailto events carry a String. A wrong cast or other failure is caught
        // by the outer catch and logged.
        try {
            if (eventId.equals("EVT_WEB_ON_PAGE_FINISHED")) {
                refreshToolbar();
                // When the ad blocker preference is on (default true), the current tab's
                // onLoadHook runs unless its URL matches one of the filters checked in
                // isBlockedUrl.
                if (WebViewManager.getInstance().getPreferences().getBoolean("AdBlockerEnable", true)) {
                    if (!isBlockedUrl(webView.getUrl())) {
                        webView.onLoadHook();
                    }
                }
                // Keeps the favicon of the finished page in the icon database opened by
                // initIconDatabase.
                WebIconDatabase.getInstance().retainIconForPageUrl(webView.getUrl());
            } else if (eventId.equals("EVT_WEB_ON_PAGE_STARTED")) {
                CharSequence url = (CharSequence) obj;
                urlText.setText(url);
                refreshLoadingState();
            } else if (eventId.equals("EVT_WEB_ON_URL_LOADING")) {
                // Nothing to do for this event.
            } else if (eventId.equals("EVT_VND_URL")) {
                try {
                    // The URL is handed to whatever app handles it. If none can, a dialog shows
                    // the message resource with the error text, and the URL is formatted into it
                    // as the argument.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) obj)));
                } catch (Exception e) {
                    new AlertDialog.Builder(this).setTitle(R.string.Main_VndErrorTitle)
                            .setMessage(String.format(getString(R.string.Main_VndErrorMessage) + " : " + e.getLocalizedMessage(), (String) obj))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    return;
                                }
                            }).setCancelable(true).create().show();
                }
            } else if (eventId.equals("EVT_MAILTO_URL")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) obj)));
            }
        } catch (Exception e) {
            Log.e("Exception ::", "Exception in MPCBrowserMain::onWebEvent()::", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEvent(String eventId, Object obj) {
        // A download item whose error message is null has finished successfully; otherwise the
        // error message is formatted into the error toast.
        if (eventId.equals("EVT_DOWNLOAD_ON_FINISHED")) {
            DownloadItem downloadItem = (DownloadItem) obj;
            Toast.makeText(this, downloadItem.getErrorMessage() == null ? getString(R.string.Main_DownloadFinishedMsg) : getString(R.string.Main_DownloadErrorMsg, downloadItem.getErrorMessage()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refresh the state of the AutoComplete input field.
     */
    private void refreshToolbar() {
        // Pulls every toolbar value from the current webView: URL, progress, button states, window
        // title and favicon. It runs after each tab change and each finished page.
        urlText.setText(webView.getUrl());
        progressBar.setProgress(webView.getProgress());
        refreshLoadingState();
        updateTitle();
        updateUrlIcon();
    }

    /**
     * Refresh the loading state.
     */
    private void refreshLoadingState() {
        // While loading, the stop button and the progress bar replace the reload button; when idle
        // the reverse holds.
        if (webView.isBusy()) {
            updateButton.setVisibility(View.INVISIBLE);
            stopButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            updateButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Open the bookmark editor.
     */
    private void openBookmarkEditor() {
        Intent intent = new Intent(this, EditBookmarkActivity.class);
        // Passes -1 as the bookmark id, together with the current page's title and URL.
        intent.putExtra("EXTRA_ID_BOOKMARK_ID", -1l);
        intent.putExtra("EXTRA_ID_BOOKMARK_TITLE", webView.getTitle());
        intent.putExtra("EXTRA_ID_BOOKMARK_URL", webView.getUrl());
        startActivity(intent);
    }

    /**
     * Open the bookmarks and history activity.
     */
    private void openBookmarks() {
        Intent intent = new Intent(this, BookmarksHistoryActivity.class);
        // Request code 0 lets onActivityResult load the URL chosen in that screen.
        startActivityForResult(intent, 0);
    }

    /**
     * Open the activity that displays all the current downloads.
     */
    private void openDownloads() {
        Intent intent = new Intent(this, DownloadsListActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Open the preference dialog.
     */
    private void openSettings() {
        Intent intent = new Intent(this, PreferencesActivity.class);
        startActivity(intent);
    }

    /**
     * Opens / creates a new tab.
     *
     */
    private void openNewTab(boolean switchTabs) {
        // Index -1 makes openTab append the tab at the end.
        openTab(switchTabs, -1);
    }

    /**
     * Closes the current tab.
     */
    private void closeTab() {
        // Closing the last tab clears the cache, the stored history and the WebView history, then
        // finishes the activity. A failure in the clean-up is logged and finishing still happens.
        if (viewFlipper.getChildCount() == 1) {
            try {
                webView.clearCache(true);
                BookmarkLoader tempLoader = new BookmarkLoader(this);
                tempLoader.open();
                tempLoader.clearHistory();
                tempLoader.close();
                webView.clearHistory();
            } catch (Exception e) {
                Log.e("Exception ::", this.getClass().getSimpleName(), e);
            }
            finish();
            openHomePage();
        } else {
            // With more tabs, the view and the list entry at the same index are removed together
            // under the lock, and the flipper shows the previous child. For example, with three
            // tabs showing index 2, index 2 goes and index 1 is shown. setDisplayedChild wraps -1
            // to the last child, so closing index 0 shows the new last tab.
            int index = viewFlipper.getDisplayedChild();
            webView.pauseWebView();
            synchronized (tabLock) {
                viewFlipper.removeViewAt(index);
                viewFlipper.setDisplayedChild(index - 1);
                webViews.remove(index);
            }
            // The displayed child index is read again after removal, so the list lookup matches
            // the shown view.
            webView = webViews.get(viewFlipper.getDisplayedChild());
            webView.resumeWebView();
            refreshToolbar();
            urlText.clearFocus();
        }
    }

    /**
     * Retrieve the URL and submit it to the main WebView.
     */
    private void submitUrl() {
        // Shared path for Enter, editor actions, suggestion clicks and the reload buttons.
        String text = urlText.getText().toString();
        loadInput(text);
    }

    /**
     * Update the current URL with the home page.
     */
    private void openHomePage() {
        try {
            SharedPreferences settings = WebViewManager.getInstance().getPreferences();
            // The default about:start is not loaded as is; loadInput replaces it with the fixed
            // start page.
            String homePage = settings.getString("GeneralHomePage", "about:start");
            loadInput(homePage);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception while opening home page..", e);
        }
    }

    /**
     * Go back in the history.
     */
    private void goBackInHistory() {
        urlText.clearFocus();
        hideKeyboard(true);
        webView.goBack();
    }

    /**
     * Go forward in the history.
     */
    private void goForwardInHistory() {
        urlText.clearFocus();
        hideKeyboard(true);
        webView.goForward();
    }

    /**
     * Hide the keyboard.
     */
    private void hideKeyboard(boolean full) {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the URL field's window token, which belongs to the same window as the tabs.
        manager.hideSoftInputFromWindow(urlText.getWindowToken(), 0);
    }

    /**
     * Cleans the window title.
     */
    private void resetTitle() {
        setTitle(getResources().getString(R.string.ApplicationName));
    }

    /**
     * Updates the window title with page's title.
     */
    private void updateTitle() {
        String title = webView.getTitle();
        // A null or empty page title falls back to the plain application name.
        if (title != null && title.length() > 0) {
            setTitle(String.format(getResources().getString(R.string.ApplicationNameUrl), title));
        } else {
            resetTitle();
        }
    }

    /**
     * Records the start time of the app usage.
     */
    public void resetUsageStart(long time) {
        // Passing -1 marks that no session is running, which onPause checks before it reports
        // time.
        AppLockManager.init(this).updateAppTime(time);
    }

    /**
     * Creates a drawable using the current's webview favicon.
     *
     * @return {@link BitmapDrawable} instance.
     */
    private BitmapDrawable createFaviconDrawable() {

        // A non-null favicon is drawn into a square bitmap whose side is the density bucket value,
        // so a bucket of 48 gives a 48 by 48 ARGB_4444 icon. With no favicon, the drawable wraps a
        // null bitmap.
        BitmapDrawable bmp = new BitmapDrawable(getResources(), webView.getFavicon());
        if (webView.getFavicon() != null) {
            int density = AppUtils.getDensityBucket(this);
            Bitmap target = Bitmap.createBitmap(density, density, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(target);
            bmp.setBounds(0, 0, density, density);
            bmp.draw(canvas);
            bmp = new BitmapDrawable(getResources(), target);
        }
        return bmp;
    }

    /**
     * Update the icon for the url text view.
     */
    private void updateUrlIcon() {
        // Replaces only the left drawable; the right one (index 2) is kept, and the top and bottom
        // are set to null.
        urlText.setCompoundDrawablesWithIntrinsicBounds(createFaviconDrawable(), null, urlText.getCompoundDrawables()[2], null);
    }

    /**
     * Attached through gestureDetector in onTouch; a double tap zooms the current tab in by one
     * step and returns the base class's result.
     */
    private class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {

        /* (non-Javadoc)
         * @see android.view.GestureDetector.SimpleOnGestureListener#onDoubleTap(android.view.MotionEvent)
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            webView.zoomIn();
            return super.onDoubleTap(e);
        }

    }

    /**
     * Load an user provided input.
     *
     * @param input
     */
    private void loadInput(String input) {
        // Null or empty input is ignored. Focus is cleared first, so the field stops editing even
        // then.
        urlText.clearFocus();
        if (input != null && input.length() > 0) {
            try {
                // Text that looks like a URL gets a scheme added, and any other text becomes a
                // search URL. For example, a host name is loaded directly, while two plain words
                // are sent to the search engine.
                String search = UrlUtils.isLikelyUrl(input) ? UrlUtils.addHttpScheme(input) : UrlUtils.buildSearchUrl(this, input);
                hideKeyboard(true);
                // The about:start marker is swapped for the fixed start page in both the field and
                // the tab.
                if (search.equals("about:start")) {
                    urlText.setText("http://www.start-page.example/");
                    webView.loadUrl("http://www.start-page.example/");
                } else {
                    urlText.setText(search);
                    webView.loadUrl(search);
                }
                refreshToolbar();
            } catch (Exception e) {
                // Any failure while building or loading the URL is logged and the current page
                // stays as it was.
                Log.e(getClass().getSimpleName(), "", e);
            }
        }
    }

    /**
     * Shows the dialog that lists all tabs.
     */
    public void showTabsDialog() {
        buildTabDialog();
        tabsDialog.show();
    }

    private void buildTabDialog() {
        // Takes a snapshot of each tab's title, favicon and URL with a 1-based label, so the third
        // tab is shown as "Tab 3". Rows are built in webViews order, so a row's position is also
        // the tab index passed to switchToTab.
        int size = webViews.size();
        TabItem[] list = new TabItem[size];
        for (int i = 0; i < size; i++) {
            list[i] = new TabItem(webViews.get(i).getTitle(), webViews.get(i).getFavicon(), webViews.get(i).getUrl(), "Tab " + (i + 1));
        }
        TabAdapter adapter = new TabAdapter(this, list);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Passing -1 leaves no row preselected; choosing a row switches tabs and closes the
        // dialog.
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switchToTab(true, item);
                tabsDialog.cancel();
            }
        });
        tabsDialog = builder.create();
    }

    private void syncPageTitle(final String title, final String url) {
        // History is written on a new thread per title; a null or empty URL writes nothing.
        if (url != null && url.length() > 0) {
            Thread t = new Thread(new HistoryUpdater(this, title, url));
            t.start();
        }
    }

    private void switchToTab(boolean switchStack, int index) {
        // Nothing happens with only one tab. Otherwise the old tab is paused before webView is
        // repointed and the new one is resumed, so only the shown tab runs. The previous-direction
        // animations are used whichever way the jump goes.
        if (viewFlipper.getChildCount() > 1) {
            webView.pauseWebView();
            viewFlipper.setInAnimation(AnimationProvider.getInstance().getPreviousInAnimation());
            viewFlipper.setOutAnimation(AnimationProvider.getInstance().getPreviousOutAnimation());
            viewFlipper.setDisplayedChild(index);
            webView = webViews.get(viewFlipper.getDisplayedChild());
            webView.resumeWebView();
            showTabToast();
            refreshToolbar();
        }
    }

    private void switchToNextTab(boolean switchStack) {
        if (viewFlipper.getChildCount() > 1) {
            webView.pauseWebView();
            viewFlipper.setInAnimation(AnimationProvider.getInstance().getNextInAnimation());
            viewFlipper.setOutAnimation(AnimationProvider.getInstance().getNextOutAnimation());
            // ViewFlipper wraps from the last child to the first, so this cycles through the tabs.
            viewFlipper.showNext();
            webView = webViews.get(viewFlipper.getDisplayedChild());
            webView.resumeWebView();
            showTabToast();
            refreshToolbar();
        }
    }

    private void switchToPreviousTab(boolean switchStack) {
        if (viewFlipper.getChildCount() > 1) {
            webView.pauseWebView();
            viewFlipper.setInAnimation(AnimationProvider.getInstance().getPreviousInAnimation());
            viewFlipper.setOutAnimation(AnimationProvider.getInstance().getPreviousOutAnimation());
            // Wraps from the first child to the last, the mirror of switchToNextTab.
            viewFlipper.showPrevious();
            webView = webViews.get(viewFlipper.getDisplayedChild());
            webView.resumeWebView();
            showTabToast();
            refreshToolbar();
        }
    }

    /**
     * Check if the URL contains one of the configured keywords.
     *
     * @param url
     *            The URL of the page to check.
     * @return <code>true</code> if the URL contains one of the keywords, <code>false</code> otherwise.
     */
    private boolean isBlockedUrl(String url) {
        // Uses a substring match against the URL list from WebViewManager and stops at the first
        // hit. For example, a filter "banner" matches any URL containing that text. A null URL is
        // never matched.
        boolean result = false;
        if (url != null) {
            Iterator<String> iterator = WebViewManager.getInstance().getBookmarkUrls(MPCBrowserMain.this).iterator();
            while (iterator.hasNext() && !result) {
                String filter = (String) iterator.next();
                if (url.contains(filter)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Set the desired Tab switch method.
     */
    private void applyTabSwitchSetting() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String switchMethod = preferences.getString("GeneralSwitchTabMethod", "buttons");
        if (!switchMethod.equals("buttons") && !switchMethod.equals("fling")) {
            switchMethod.equals("both");
        }
    }

    /**
     * Shows a toast with the number and title of the current tab.
     */
    private void showTabToast() {
        // Controlled by a preference (default true). The tab number shown is 1-based, so the
        // second tab titled News formats as {2, "News"}; without a title only the number is
        // passed.
        if (WebViewManager.getInstance().getPreferences().getBoolean("GeneralShowToastOnTabSwitch", true)) {
            String text;
            Object[] args;
            String title = webView.getTitle();
            if (title != null) {
                text = getString(R.string.Main_ToastTabSwitchFullMessage);
                args = new Object[]{Integer.valueOf(viewFlipper.getDisplayedChild() + 1), title};
            } else {
                text = getString(R.string.Main_ToastTabSwitchMessage);
                args = new Object[]{Integer.valueOf(viewFlipper.getDisplayedChild() + 1)};
            }
            Toast.makeText(this, String.format(text, args), Toast.LENGTH_SHORT).show();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createDownloadChannel() {
        // The channel id comes from the Browserpkg string and its name is the application name, at
        // default importance.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Create the channel.
        NotificationChannel chan1 = new NotificationChannel(getString(R.string.Browserpkg), getString(R.string.ApplicationName), importance);
        // Configure the notification channel.
        chan1.enableLights(true);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Create channel to show notifications.
        manager.createNotificationChannel(chan1);
    }

    /**
     * Opens the favicon database.
     */
    private void initIconDatabase() {
        // getDir creates the private icons folder if needed; the database is closed again in
        // onDestroy.
        File iconFolder = getDir("icons", MODE_PRIVATE);
        WebIconDatabase.getInstance().open(iconFolder.getPath());
    }

    /**
     * Initialize the toolbar icons / autocomplete function.
     */
    private void initToolbar() {
        // Builds the shared tab list, the history database and all toolbar listeners; onCreate
        // calls it before the first tab is opened, since openTab relies on these fields.
        gestureDetector = new GestureDetector(this, new ZoomGestureListener());
        webViews = new ArrayList<MPCWebView>();
        // Hands over the same list instance, so WebViewManager sees each tab added or removed
        // later.
        WebViewManager.getInstance().setWebViews(webViews);
        viewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper);
        historyDb = new BookmarkLoader(this);
        historyDb.open();
        String from[] = {"URL_SUGGESTION_TITLE", "URL_SUGGESTION_URL"};
        @SuppressWarnings("deprecation")
        SimpleCursorAdapter adapter = new SuggestionCursorAdapter(this, R.layout.url_autocomplete_line, null, from, new int[]{R.id.AutocompleteTitle, R.id.AutocompleteUrl});
        // When a suggestion is chosen, its URL column, not its title, is written into the field.
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            public CharSequence convertToString(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndex("URL_SUGGESTION_URL"));
            }
        });
        // Empty text asks for suggestions with null. A closed database returns a null cursor,
        // which leaves the list without suggestions.
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence str) {
                if (historyDb.isOpen()) {
                    if (str != null && str.length() > 0) {
                        return historyDb.getSuggestions(str.toString());

                    } else {
                        return historyDb.getSuggestions(null);
                    }
                }
                return null;
            }
        });

        urlText = (AutoCompleteTextView) actionBarView.findViewById(R.id.UrlText);
        urlText.setThreshold(1); // Always suggest
        urlText.setAdapter(adapter);
        // Enter submits the field and is consumed; other keys go on to normal editing.
        urlText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    submitUrl();
                    return true;
                }

                return false;
            }
        });
        // Replaces the field's default menu with select all, cut, copy and paste, ids 20, 17, 18
        // and 19, each carrying the text as it was when the menu opened.
        urlText.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.clear();
                Intent intent = new Intent();
                intent.putExtra("EXTRA_ID_URL", urlText.getText().toString());
                menu.add(0, 20, 0, R.string.Main_MenuSelectText).setIntent(intent);
                menu.add(0, 17, 0, R.string.Main_MenuCut).setIntent(intent);
                menu.add(0, 18, 0, R.string.Main_MenuCopy).setIntent(intent);
                menu.add(0, 19, 0, R.string.Main_MenuPaste).setIntent(intent);
                menu.setHeaderTitle("Select Action");
            }

        });

        // The cursor converter has already put the URL into the field, so submitting loads the
        // chosen suggestion.
        urlText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                submitUrl();
            }

        });
        urlText.setSelectAllOnFocus(true);
        urlText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submitUrl();
                // Returning false lets the default editor action run after the submit.
                return false; // Yes, always
            }
        });
        urlText.setCompoundDrawablePadding(5);

        ((ImageButton) findViewById(R.id.GoBtn)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Loads the customer URL resource directly in the current tab, bypassing
                // loadInput; the field is updated by the page-started event.
                webView.loadUrl(getResources().getString(R.string.Customer_URL));
            }

        });

        updateButton = (ImageView) findViewById(R.id.updateBtn);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitUrl();
            }
        });

        stopButton = (ImageView) findViewById(R.id.StopBtn);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are flipped at once, before the next loading-state refresh would do
                // it.
                updateButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.INVISIBLE);
                webView.stopLoading();
            }
        });
        // Starts hidden because no page is loading yet.
        stopButton.setVisibility(View.INVISIBLE);

        tabsButton = (ImageView) findViewById(R.id.ShowTabs);
        tabsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTabsDialog();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.WebViewProgress);
        // A maximum of 100 matches the 0 to 100 progress the chrome client reports.
        progressBar.setMax(100);
    }

    /**
     * Open a new tab after the given index (or at the end for -1) and show it.
     *
     * @param switchTab
     *            <code>true</code> to load the home page in the new tab.
     */
    private void openTab(boolean switchTab, int index) {
        // Inflating against viewFlipper without attaching gives the row the flipper's layout
        // params, while the insert position is chosen below.
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.webview, viewFlipper, false);
        // webView is repointed before setupWebView because that method configures whichever view
        // the field holds.
        webView = (MPCWebView) rl.findViewById(R.id.webview);
        setupWebView();
        synchronized (tabLock) {
            // A real index inserts right after it in both the list and the flipper. For example,
            // with tabs 0 to 2 showing 1, the new tab becomes 2 and the old 2 moves to 3. With -1
            // it goes at the end.
            if (index != -1) {
                webViews.add(index + 1, webView);
                viewFlipper.addView(rl, index + 1);
            } else {
                webViews.add(webView);
                viewFlipper.addView(rl);
            }
            // Shows the new tab by looking up its actual position.
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(rl));
        }
        refreshToolbar();
        urlText.clearFocus();
        // The home page is loaded only when asked; callers that load their own URL pass false.
        if (switchTab) {
            openHomePage();
        }
    }

    /**
     * Opens the activity that adds a home screen shortcut for the current page.
     */
    public void createShortcut(final String loc) {
        // Sends the current tab's title, URL and favicon bitmap to the shortcut screen.
        final Intent newIntent = new Intent(this, AddShortcutActivity.class);
        Bundle b = new Bundle();
        b.putString("SHORT_CUT_URL_TITLE", webView.getTitle());
        b.putString("SHORT_CUT_URL", webView.getUrl());
        b.putParcelable("url_logo", webView.getFavicon());
        newIntent.putExtras(b);
        startActivity(newIntent);
    }

    /**
     * Share the given text.
     *
     * @param text
     *            The text to share.
     */
    private void shareText(final String subject, final String text) {
        // Shown through a chooser; when no app can handle the share, the exception is swallowed.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.Main_ShareChooserTitle)));
        } catch (android.content.ActivityNotFoundException e) {
            // No applications can perform this action.
        }
    }

    /**
     * Sets up the listeners and the chrome client of the current web view.
     */
    private void setupWebView() {
        // Set touch listener
        webView.setOnTouchListener(this);
        // Builds the menu from the hit test of the pressed point; the chosen item comes back to
        // onContextItemSelected with the URL in its intent extras.
        webView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                WebView view = (WebView) v;
                WebView.HitTestResult hitTestResult = view.getHitTestResult();
                Intent intent;
                switch (hitTestResult.getType()) {
                    // Images get view, copy URL, download and share (ids 11, 14, 13 and 16).
                    case WebView.HitTestResult.IMAGE_TYPE:
                        intent = new Intent();
                        intent.putExtra("EXTRA_ID_URL", hitTestResult.getExtra());
                        menu.add(0, 11, 0, R.string.Main_MenuViewImage).setIntent(intent);
                        menu.add(0, 14, 0, R.string.Main_MenuCopyImageUrl).setIntent(intent);
                        menu.add(0, 13, 0, R.string.Main_MenuDownloadImage).setIntent(intent);
                        menu.add(0, 16, 0, R.string.Main_MenuShareImageUrl).setIntent(intent);
                        break;
                    // Link kinds get open, open in new tab, copy, download and share (ids 11, 12,
                    // 14, 13 and 16).
                    case WebView.HitTestResult.ANCHOR_TYPE:
                    case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
                    case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                    case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                        intent = new Intent();
                        intent.putExtra("EXTRA_ID_URL", hitTestResult.getExtra());
                        menu.add(0, 11, 0, R.string.Main_MenuOpen).setIntent(intent);
                        menu.add(0, 12, 0, R.string.Main_MenuOpenNewTab).setIntent(intent);
                        menu.add(0, 14, 0, R.string.Main_MenuCopyLinkUrl).setIntent(intent);
                        menu.add(0, 13, 0, R.string.Main_MenuDownload).setIntent(intent);
                        menu.add(0, 16, 0, R.string.Main_MenuShareLinkUrl).setIntent(intent);
                        break;
                    // Email addresses get a ready mailto intent (id 15), which
                    // onContextItemSelected starts as is, plus copy and share.
                    case WebView.HitTestResult.EMAIL_TYPE:
                        Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + hitTestResult.getExtra()));
                        menu.add(0, 15, 0, R.string.Main_MenuSendEmail).setIntent(emailIntent);
                        intent = new Intent();
                        intent.putExtra("EXTRA_ID_URL", hitTestResult.getExtra());
                        menu.add(0, 14, 0, R.string.Main_MenuCopyEmailUrl).setIntent(intent);
                        menu.add(0, 16, 0, R.string.Main_MenuShareEmailUrl).setIntent(intent);
                        break;
                    // Any other hit type adds no items and sets no header.
                    default:
                        return;
                }
                menu.setHeaderTitle(hitTestResult.getExtra());
            }

        });
        // Every download offered by the page goes to downloadUrl; the MIME type, size and
        // disposition are not used.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                downloadUrl(url);
            }

        });

        // Captured for the alert dialog builder in onJsAlert.
        final MPCBrowserMain activity = this;
        // Setup the chrome client
        chromeClient = new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // A page opening a new window gets a fresh tab after the current one. openTab has
                // just repointed webView, so the transport hands over the new tab, and
                // sendToTarget completes the request.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                openTab(false, viewFlipper.getDisplayedChild());
                transport.setWebView(webView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                // Refreshes the URL icon from the current tab, not from the view that received the
                // icon.
                updateUrlIcon();
                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Clears the cache to make room; if that throws, the WebView cache database files
                // are deleted by name.
                try {
                    webView.clearCache(true);
                } catch (Exception e) {
                    MPCBrowserMain.this.getApplicationContext().deleteDatabase("webview.db");
                    MPCBrowserMain.this.getApplicationContext().deleteDatabase("webviewCache.db");
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Formats the page title into the application name resource for the window title.
                setTitle(String.format(getResources().getString(R.string.ApplicationNameUrl), title));
                // Saves the title together with the URL of the page that received it in the history.
                syncPageTitle(title, view.getUrl());
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                ((MPCWebView) view).setProgress(progress);
                // Progress is stored on the tab that reported it, but the bar shows the current
                // tab's value, so background tabs do not move it.
                progressBar.setProgress(webView.getProgress());
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                super.onConsoleMessage(message, lineNumber, sourceID);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Each button settles the JsResult, and the page waits until one of them is
                // pressed or the dialog is dismissed, which cancels.
                new AlertDialog.Builder(MPCBrowserMain.this).setTitle(R.string.Commons_JavaScriptDialog).setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK confirms the JavaScript dialog; the other paths below cancel
                                // it.
                                result.confirm();
                            }

                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }

                }).create().show();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Not cancelable, so OK is the only way out and the page's alert call returns only
                // when it is pressed.
                new AlertDialog.Builder(activity).setTitle(R.string.Commons_JavaScriptDialog).setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }

                        }).setCancelable(false).create().show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                LayoutInflater factory = LayoutInflater.from(MPCBrowserMain.this);
                // The prompt layout shows the page's message and prefills the input with its
                // default value; OK returns the typed text to the page.
                final View v = factory.inflate(R.layout.javascriptpromptdialog, null);
                ((TextView) v.findViewById(R.id.JavaScriptPromptMessage)).setText(message);
                ((EditText) v.findViewById(R.id.JavaScriptPromptInput)).setText(defaultValue);
                new AlertDialog.Builder(MPCBrowserMain.this).setTitle(R.string.Commons_JavaScriptDialog).setView(v)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String value = ((EditText) v.findViewById(R.id.JavaScriptPromptInput)).getText().toString();
                                result.confirm(value);
                            }

                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }

                }).show();
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // While a custom view is already showing, a new one is refused at once through its
                // callback.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                // The custom view is centred in the fullscreen container while the browser UI and
                // the action bar are hidden; onHideCustomView undoes these steps.
                fullscreenContainer.addView(view, CENTER_LAYOUT_PARAMS);
                customView = view;
                customViewCallback = callback;
                mainContainer.setVisibility(View.GONE);
                getSupportActionBar().hide();
            }

            @Override
            public void onHideCustomView() {
                // Does nothing when no custom view is showing, so a Back press cannot hide twice.
                if (customView == null) {
                    return;
                }

                customView.setVisibility(View.GONE);
                fullscreenContainer.removeView(customView);
                // The field is cleared before the callback runs, so a nested show request from the
                // callback is not refused.
                customView = null;
                customViewCallback.onCustomViewHidden();
                mainContainer.setVisibility(View.VISIBLE);
                getSupportActionBar().show();
            }

        };
        webView.setWebChromeClient(chromeClient);
    }

    /**
     * Starts downloading the given URL.
     *
     * @param url
     *            The URL of the item to download.
     */
    private void downloadUrl(final String url) {
        // The download starts only when the external storage check passes. The item is added to
        // the manager's download list, which the downloads screen shows, before it starts.
        if (AppUtils.checkExternalStorage(this, true)) {
            // The item is added to the manager's list before it starts; onEvent shows the toast
            // when it finishes.
            DownloadItem item = new DownloadItem(this, url);
            WebViewManager.getInstance().addDownload(item);
            item.startDownload();
            Toast.makeText(this, getString(R.string.Main_DownloadStartedMsg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Re-reads the tab switch setting and applies the settings to all open web views.
     */
    public void reloadSettings() {
        // Reconfigures every open tab, not only the shown one.
        applyTabSwitchSetting();
        for (MPCWebView view : webViews) {
            view.configureSettings();
        }
    }

    public long getUsageStartTime() {
        // Returns the value onPause compares against -1 to decide whether a session is running.
        return AppLockManager.init(MPCBrowserMain.this).getServerTime();

    }

    /**
     * Builds the rows of the tab dialog from TabItem snapshots. Each new row's four views are
     * cached in a TabViewHolder tag, so recycled rows skip the lookups.
     */
    static class TabAdapter extends ArrayAdapter {

        static class TabViewHolder {
            TextView titleView;
            TextView urlView;
            ImageView faviconView;
            TextView idView;
        }

        private LayoutInflater inflater;

        public TabAdapter(Context context, TabItem[] objects) {
            super(context, R.layout.tab_row_layout, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TabViewHolder holder;
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.tab_row_layout, null);
                holder = new TabViewHolder();
                holder.titleView = (TextView) v.findViewById(R.id.tabs_title);
                holder.urlView = (TextView) v.findViewById(R.id.tabs_url);
                holder.faviconView = (ImageView) v.findViewById(R.id.tabs_favicon);
                holder.idView = (TextView) v.findViewById(R.id.tabs_id);
                v.setTag(holder);
            } else {
                holder = (TabViewHolder) v.getTag();
            }

            // A missing item is logged and the row is returned with whatever content it had
            // before.
            TabItem item = (TabItem) getItem(position);
            if (item == null) {
                Log.e("MPCBrowserMain", "Invalid category for position: " + position);
            } else {
                holder.titleView.setText(item.getTitle());
                holder.urlView.setText(item.getUrl());
                holder.idView.setText(item.getTabId());
                holder.faviconView.setImageBitmap(item.getFavicon());
            }
            return v;
        }
    }

    /**
     * Holds a fixed copy of one tab's details, taken when the dialog is built; later page changes
     * do not update it.
     */
    class TabItem {
        private String title;
        private Bitmap favicon;
        private String url;
        private String tabId;

        public TabItem(String title, Bitmap favicon, String url, String tabId) {
            this.title = title;
            this.favicon = favicon;
            this.url = url;
            this.tabId = tabId;
        }

        public String getTitle() {
            return title;
        }

        public Bitmap getFavicon() {
            return favicon;
        }

        /**
         * @return the url
         */
        public String getUrl() {
            return url;
        }

        /**
         * @return the tabId
         */
        public String getTabId() {
            return tabId;
        }
    }

    /**
     * Shows the rationale and settings dialogs with these texts through the Permissions helper;
     * only the granted case is handled here, and it just logs.
     */
    @SuppressWarnings("rawtypes")
    private void requestAppPermissions(final String[] requestedPermissions) {


        // Texts of the rationale and settings dialogs.
        com.nabinbhandari.android.permissions.Permissions.Options options = new com.nabinbhandari.android.permissions.Permissions.Options();
        options.setSettingsDialogTitle(getString(R.string.settingsDialogTitle));
        options.setRationaleDialogTitle(getString(R.string.rationaleDialogTitle));
        options.setSettingsDialogMessage(getString(R.string.runtime_settings_message));
        options.setSettingsText(getString(R.string.settingsDialogText));
        com.nabinbhandari.android.permissions.Permissions.check(MPCBrowserMain.this,
                requestedPermissions,
                getString(R.string.rationaleText),
                options, new com.nabinbhandari.android.permissions.PermissionHandler() {
                    @Override
                    public void onGranted() {
                        Log.d(this.getClass().getSimpleName(), "in OnGranted!!");
                    }
                });
    }

    /**
     * Checks whether the app still lacks usage access on the device.
     *
     * @param context
     * @return <code>true</code> if usage access has not been granted.
     */
    @SuppressLint("NewApi")

    public static boolean needsUsageAccess(Context context) {
        // Starts as true and becomes false only for MODE_ALLOWED, so any other mode, or a
        // package-name lookup failure, counts as missing access.
        boolean missing = true;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName) == AppOpsManager.MODE_ALLOWED) {
                missing = false;
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return missing;
    }
}
