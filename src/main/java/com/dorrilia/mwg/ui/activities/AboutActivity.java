/*
 * Fills the about screen's two labels: the application name, and a version line built from the
 * AboutActivity_Version format string with AppUtils.getVersionCode(this) as its argument.
 */
package com.dorrilia.mwg.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.util.AppUtils;

/**
 * Shows the application name and version code.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the lookups below, which would otherwise find no views.
        setContentView(R.layout.about_activity);
        ((TextView) findViewById(R.id.AboutActivity_Name)).setText(R.string.ApplicationName);
        ((TextView) findViewById(R.id.AboutActivity_Version)).setText(
                getString(R.string.AboutActivity_Version, AppUtils.getVersionCode(this)));
    }
}
