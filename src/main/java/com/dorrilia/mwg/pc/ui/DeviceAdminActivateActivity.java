/*
 * Shows a red warning asking the user to activate MGDeviceAdmin as a device administrator, and on
 * the button press opens the system add-admin screen with an explanation taken from a resource
 * string. It mirrors the usage-access screen: TopApplication.deviceAdminScreenShowing stays true
 * while it is visible, and onStop clears both shared values unless a request is pending, which
 * adminRequested tracks. If the admin is already active, if the activation screen returns, or if
 * Back is pressed, it goes to the home screen and finishes.
 */
package com.dorrilia.mwg.pc.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.applicationlocker.MGDeviceAdmin;
import com.dorrilia.mwg.pc.applicationlocker.TopApplication;

public class DeviceAdminActivateActivity extends Activity
{

    /**
     * Close Button
     */
    private Button closeButton;

    /**
     * This is set on the button press and cleared once the activation screen returns; while it is
     * true, onStop keeps both shared TopApplication values.
     */
    boolean adminRequested = false;

    /**
     * Component name instance of the Device Administrative Application
     */
    private ComponentName adminComponent;

    /**
     * Instance of DevicePolicyManager used to manage the policies and administrative
     * activation of the application
     */
    private DevicePolicyManager devicePolicyManager;

    private void goHome(){
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);
        // Every result, accepted or declined, ends here the same way, because resultCode is never
        // checked.
        adminRequested = false;
        // Moving to HOME once the user returns from the activation screen.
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
        // The feature must be requested before setContentView, and the icon drawable is set only
        // after the layout is in place.
        window.requestFeature(Window.FEATURE_LEFT_ICON);
        TopApplication.deviceAdminScreenShowing = true;
        setContentView(R.layout.deviceadminactivateactivity);
        window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
        TextView warningText = findViewById(R.id.deviceadmin_name);
        warningText.setText(String.format(getString(R.string.Device_Admin_warn), getString(R.string.ApplicationName)));
        warningText.setTextColor(Color.RED);

        /* instantiating the device policy manager */
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        /* component name of the MGDeviceAdmin receiver */
        adminComponent = new ComponentName(getApplicationContext(), MGDeviceAdmin.class);
        closeButton = findViewById(R.id.DeviceAdminActivity_CloseBtn);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // It is set before the active check, so onStop also skips clearing on the
                // already-active path.
                adminRequested = true;
                if (devicePolicyManager.isAdminActive(adminComponent) == false)
                {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                    // Html.fromHtml turns the resource string's markup into styled text for the
                    // explanation on the system screen.
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, Html.fromHtml(getResources().getString(R.string.DA_Description)));
                    try{
                        // Request code 1000 is not checked on return; any result that comes back
                        // finishes this screen.
                        startActivityForResult(intent, 1000);
                    }catch(Exception e){
                        // If the launch throws, adminRequested stays true and the screen stays
                        // open, so a later onStop will not clear the shared values.
                        Log.e("Exception while enabling the device admin::", this.getClass().getSimpleName(), e);
                    }
                }
                else
                {
                    // Already active: leave as after the activation screen; onDestroy resets both
                    // TopApplication values.
                    goHome();
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        TopApplication.deviceAdminScreenShowing = false;
        TopApplication.appUsageScreenShowing = false; 

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // This restores the value each time the screen comes back to the foreground.
        TopApplication.deviceAdminScreenShowing = true;
    }

    @Override
    protected void onStop(){

        super.onStop();
        // When no request is pending, leaving the screen clears both values, including
        // appUsageScreenShowing, which the usage-access screen also sets.
        if(!adminRequested){
            TopApplication.deviceAdminScreenShowing = false;
            TopApplication.appUsageScreenShowing = false;
        }
    }
}
