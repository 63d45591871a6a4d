/*
 * Shows a red warning asking the user to grant usage access, and opens the system usage-access
 * settings when the button is pressed. While the screen is visible it keeps
 * TopApplication.appUsageScreenShowing true. onStop clears that value and deviceAdminScreenShowing
 * unless the user has been sent to settings, which resetOnStop records. Returning from settings or
 * pressing Back sends the user to the home screen and finishes the activity, and onDestroy clears
 * both shared values.
 */
package com.dorrilia.mwg.pc.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.TopApplication;

public class AppUsageActivateActivity extends Activity
{
    private Button settingsButton;
    /**
     * This is false only from the settings button press until the result comes back, so both
     * shared TopApplication values stay set while the settings screen covers this activity.
     */
    boolean resetOnStop = true;

    private void goHome(){
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        resetOnStop = true;
        AppLockManager appLock = AppLockManager.init(getApplicationContext());
        // The usage-active value in AppLockManager is cleared whatever resultCode or data came
        // back, since the result is never inspected.
        appLock.setAppUsageActive(false);
        // Moving to HOME once the user returns from the settings screen.
        goHome();
        finish();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        moveTaskToBack(true);
        goHome();
        finish();
        // Moving to HOME if BACK is pressed
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        Window window=getWindow();
        // Window features must be requested before setContentView, and the left icon drawable can
        // only be set after the content is in place.
        window.requestFeature(Window.FEATURE_LEFT_ICON);

        TopApplication.appUsageScreenShowing = true;
        setContentView(R.layout.appsusageactivateactivity);
        window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
        TextView warningText = findViewById(R.id.appsusage_name);

        warningText.setText(String.format(getString(R.string.Apps_usage_warning), getString(R.string.ApplicationName)));
        warningText.setTextColor(Color.RED);

        settingsButton = findViewById(R.id.AppsUsageActivity_SettingsBtn);
        settingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resetOnStop = false;
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, 1000);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        TopApplication.appUsageScreenShowing = false;
        TopApplication.deviceAdminScreenShowing = false; 
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // This sets the value again on each return to the foreground, because an earlier onStop
        // may have cleared it.
        TopApplication.appUsageScreenShowing = true;
    }

    @Override
    protected void onStop(){
        if(resetOnStop){
            TopApplication.appUsageScreenShowing = false;
            TopApplication.deviceAdminScreenShowing = false;
        }
        super.onStop();
    }
}
