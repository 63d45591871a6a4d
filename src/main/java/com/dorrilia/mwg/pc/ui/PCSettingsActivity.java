package com.dorrilia.mwg.pc.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.util.Log;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.filter.FilterClient;
import com.dorrilia.mwg.pc.filter.LoginState;
import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.AppLockerLauncher;
import com.dorrilia.mwg.pc.applicationlocker.MGDeviceAdmin;
import com.dorrilia.mwg.pc.applicationlocker.TopApplication;

public class PCSettingsActivity extends PreferenceActivity {
	private int adminRequestCode = 222;// request code for device admin
	private DevicePolicyManager devicePolicyManager;// required for device admin
	private ComponentName adminComponent;// required for device admin
	/**
	 * This is null when the starting intent has no "pass" extra.
	 */
	private String pass;// password entered in PCValidate Activity
	private FilterClient authClient;// client used to validate the password

	CheckBoxPreference filterPreference;// filter checkboxPreference
	CheckBoxPreference deviceAdminPreference;// Device Admin checkboxPreference

	/**
	 * Get password from intent
	 * 
	 * @param intent - Intent where password extra is placed
	 * @return - string password
	 */
	private String extractPass(Intent intent) {
		// if the intent is not empty and key "pass" is in keyset of intent extras
		if (intent != null && intent.hasExtra("pass"))
			// return the password extra
			return intent.getStringExtra("pass");
		else
			// return null
			return null;
	}

	/**
	 * Disable filter
	 * 
	 * @return - boolean result of disable
	 */
	private boolean disableFilter() {
		try {
			// validate the password; the result arrives at filterHandler
			authClient.validate(pass, filterHandler);

			// This returns false: the filter is not off until the password is accepted. The real
			// outcome reaches filterHandler later: 201 removes device admin, and 202 re-checks the
			// box and shows dialog 0. The pending flag is cleared only in onActivityResult.
			TopApplication.filterSwitchPending = true;
			return false;
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Exception in switch off filter", e);
			return false;
		}
	}

	/**
	 * Enable filter
	 * 
	 * @return - boolean result of enable
	 */
	private boolean enableFilter() {
		try {
			// No handler is passed, so the outcome of register is not observed. Only an exception
			// thrown here stops the enable.
			new FilterClient(this).register(AppLockManager.init(getApplicationContext()).getUserName(), pass,
					AppLockManager.init(this).getServerAccessToken(), null);
			// enable filter
			AppLockManager.init(getApplicationContext()).lockAndCheckApp("manage_apps", true, "0", false);
			// mark the login state
			new LoginState(getApplicationContext()).setState(true);
		} catch (Exception e) {
			Log.d("Exception while switching on the filter: ", e.getMessage());
			return false;
		}

		// A failure to launch the locker is ignored. The filter is already enabled, so enable
		// still reports success.
		try {
			AppLockerLauncher appLockerLauncher = new AppLockerLauncher();
			appLockerLauncher.launch(getApplicationContext());
		} catch (Exception e) {

		}

		return true;
	}

	/**
	 * Disable device admin
	 * 
	 * @return - boolean result of disable
	 */
	private boolean disableDeviceAdmin() {
		try {
			devicePolicyManager.removeActiveAdmin(new ComponentName(getApplicationContext(), MGDeviceAdmin.class));
			deviceAdminPreference.setChecked(false);
			return true;
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Exception in if ExtendedSecurity off ", e);
			return false;
		}
	}

	/**
	 * Enable device admin
	 * 
	 * @return - boolean result of enable
	 */
	private boolean enableDeviceAdmin() {
		try {

			if (!devicePolicyManager.isAdminActive(adminComponent)) {
				// The "launch_login" flag is written before the system admin screen opens.
				// onBackPressed and onDestroy reset it only while the admin checkbox is checked.
				SharedPreferences.Editor editor = getSharedPreferences("launch_from_settings", Context.MODE_PRIVATE)
						.edit();
				editor.putBoolean("launch_login", true);
				editor.commit();
				// First, the user has to enable the app with Admin rights.
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				// bring an already running admin screen to the front
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
						Html.fromHtml(getResources().getString(R.string.DA_Description)));
				try {
					startActivityForResult(intent, adminRequestCode);
				} catch (ActivityNotFoundException e) {
					Log.d("Exception while enabling the device admin::", e.getMessage());
					return false;
				}
			}

			// The box is checked even while the admin request is still pending or was refused.
			// onStart re-reads the real admin state when the user returns.
			deviceAdminPreference.setChecked(true);
			return true;
		} catch (Exception e) {
			Log.d("Exception while switching on ExtendedSecurity: ", e.getMessage());
			return false;
		}
	}

	private Handler filterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 201:
					disableDeviceAdmin();
					break;

				case 202:
					// 202 means switching off failed, so the box is put back to checked to match
					// the filter that is still active.
					filterPreference.setChecked(true);

					// Showing a dialog on a finishing activity would fail, so it is skipped then.
					if (!isFinishing())
						showDialog(0);
					break;

				default:
					break;
			}
		}
	};

	private Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 202:
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(PCSettingsActivity.this);
						builder.setTitle(android.R.string.dialog_alert_title);
						builder.setMessage(getString(R.string.rac_port_failure_msg));
						builder.setPositiveButton(android.R.string.ok, null);
						builder.setNegativeButton(android.R.string.cancel, null);
						builder.create().show();
					} catch (Exception e) {
						Log.e("", "", e);
					}
					break;

				default:
					break;
			}
		}
	};

	private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface d, int w) {
			d.dismiss();
		}
	};

	private void lockAndFinish() {

		AppLockerLauncher appLockerLauncher = new AppLockerLauncher();
		appLockerLauncher.launch(getApplicationContext());

		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result, including a cancelled admin request, launches the app locker and closes
		// settings. requestCode and resultCode are not checked.
		lockAndFinish();
		TopApplication.filterSwitchPending = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Reset the launch flag that was set before requesting device admin rights.
		if (deviceAdminPreference.isChecked()) {

			SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
					"launch_from_settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("launch_login", false);
			editor.commit();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initialize devicePolicyManager for device admin
		devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(this, MGDeviceAdmin.class);

		authClient = new FilterClient(this);

		pass = extractPass(getIntent());

		addPreferencesFromResource(R.layout.pc_settings_activity);

		filterPreference = (CheckBoxPreference) getPreferenceManager().findPreference("EnableFilter");
		deviceAdminPreference = (CheckBoxPreference) getPreferenceManager().findPreference("EnableDA");
		// Device admin cannot be toggled directly here. It follows the filter checkbox, so the
		// listener below runs only if the preference is enabled elsewhere.
		deviceAdminPreference.setEnabled(false);
		if (AppLockManager.init(this).isAppLocked("manage_apps"))
			filterPreference.setChecked(true);
		else
			filterPreference.setChecked(false);

		if (devicePolicyManager.isAdminActive(adminComponent))
			deviceAdminPreference.setChecked(true);
		else
			deviceAdminPreference.setChecked(false);

		/*
		 * when this event is fired, if checkbox is checked, filter is enabled. Else, filter is disabled
		 */
		filterPreference.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(android.preference.Preference preference) {
				try {
					// The click has already toggled the checkbox, so isChecked() is the state the
					// user asked for. Device admin is changed only if the filter step reports
					// success.
					if (filterPreference.isChecked()) {
						if (enableFilter()) {

							enableDeviceAdmin();
						}
					} else if (disableFilter()) {

						disableDeviceAdmin();
					}
				} catch (Exception e) {
					Log.e("enableFilterCheckboxPref",
							"Exception enableFilterCheckboxPref: " + e.getLocalizedMessage(), e);
				}
				// Returning false means the click is not marked as handled. The toggle has already
				// happened either way.
				return false;
			}
		});

		deviceAdminPreference.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					if (deviceAdminPreference.isChecked()) {
						enableDeviceAdmin();
					} else {
						disableDeviceAdmin();
					}
				} catch (Exception e) {
					Log.e("enableFilterCheckboxPref",
							"Exception enableFilterCheckboxPref: " + e.getLocalizedMessage(), e);
				}
				return true;
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 0:
				// This is placeholder text. onPrepareDialog replaces it with the real message each
				// time dialog 0 is shown.
				return new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
						.setMessage("Some message").setPositiveButton(android.R.string.ok, dismissListener).create();
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (deviceAdminPreference.isChecked()) {

			SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
					"launch_from_settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("launch_login", false);
			editor.commit();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen stores the checkbox state as the "manage_apps" lock, except after a
		// switch off was sent: its answer sets the lock, so an unanswered one cannot turn the
		// filter off.
		if (!TopApplication.filterSwitchPending)
			AppLockManager.init(getApplicationContext()).lockAndCheckApp("manage_apps",
					filterPreference.isChecked(), "0", false);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case 0:
				if (dialog instanceof AlertDialog) {
					AlertDialog d = (AlertDialog) dialog;
					d.setMessage("Filter switch off failed. Try again later.");
					d.show();
				}
				break;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This repeats the sync from onCreate so the boxes match the stored lock and actual admin
		// state after returning from another screen.
		if (AppLockManager.init(this).isAppLocked("manage_apps"))
			filterPreference.setChecked(true);
		else
			filterPreference.setChecked(false);

		if (devicePolicyManager.isAdminActive(adminComponent))
			deviceAdminPreference.setChecked(true);
		else
			deviceAdminPreference.setChecked(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
