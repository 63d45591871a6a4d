/*
 * Builds a home screen shortcut for one url from the intent extras, hands it to the launcher and
 * always finishes without showing anything. From API level 26 it asks ShortcutManager to pin a
 * ShortcutInfo; below that it broadcasts the launcher's INSTALL_SHORTCUT intent. Either way the
 * shortcut carries an ACTION_VIEW intent bound to MPCBrowserMain.
 */
package com.dorrilia.mwg.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dorrilia.mwg.R;

/**
 * Asks the launcher for a home screen shortcut that opens a page in MPCBrowserMain, then
 * finishes. Extras: SHORT_CUT_URL_TITLE, SHORT_CUT_URL and url_logo (the favicon, may be null).
 */
public class AddShortcutActivity extends Activity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // With no extras or an empty url nothing is requested and the activity just finishes.
        if (extras != null && !TextUtils.isEmpty(extras.getString("SHORT_CUT_URL"))) {
            String url = extras.getString("SHORT_CUT_URL");
            String title = extras.getString("SHORT_CUT_URL_TITLE");
            // A missing or empty title falls back to the url, so the label is never blank.
            if (TextUtils.isEmpty(title)) {
                title = url;
            }
            Bitmap logo = extras.getParcelable("url_logo");
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Setting the class makes the shortcut open MPCBrowserMain rather than whichever app
            // handles the url.
            viewIntent.setClass(this, MPCBrowserMain.class);
            if (Build.VERSION.SDK_INT >= 26) {
                Icon icon = logo != null ? Icon.createWithBitmap(logo) : Icon.createWithResource(this, R.drawable.ic_launcher);
                // The url is the shortcut id, so requests for the same url share one id.
                ShortcutInfo info = new ShortcutInfo.Builder(this, url)
                        .setShortLabel(title)
                        .setIcon(icon)
                        .setIntent(viewIntent)
                        .build();
                ShortcutManager manager = getSystemService(ShortcutManager.class);
                // A false result means the launcher cannot pin shortcuts; the request is only
                // logged.
                if (!manager.requestPinShortcut(info, null)) {
                    Log.w("AddShortcutActivity", "The launcher does not pin shortcuts");
                }
            } else {
                Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, viewIntent);
                install.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
                // Without a favicon the app's launcher icon resource is used, as on the newer
                // path.
                if (logo != null) {
                    install.putExtra(Intent.EXTRA_SHORTCUT_ICON, logo);
                } else {
                    install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                            Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher));
                }
                sendBroadcast(install);
            }
        }
        finish();
    }
}
