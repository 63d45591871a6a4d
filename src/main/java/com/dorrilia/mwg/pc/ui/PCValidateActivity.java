/*
 * Asks for a login and password and checks them through FilterClient.register before the filter
 * settings screen may open. The answer arrives asynchronously on resultHandler: code 201 opens
 * PCSettingsActivity with the typed password, and code 202 with arg1 0 shows the error dialog. The
 * Close button, the Back key and that dialog's OK button all leave to the home screen.
 */
package com.dorrilia.mwg.pc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.filter.FilterClient;

public class PCValidateActivity extends Activity {
	
	private EditText loginField, passwordField;
	private FilterClient authClient;

	/**
	 * The password travels as the "pass" extra, which PCSettingsActivity later uses to validate a
	 * filter switch-off and to re-register.
	 */
	private void launchSettings() {
		Intent settingIntent = new Intent(this, PCSettingsActivity.class);
		settingIntent.putExtra("pass", passwordField.getText().toString());
		startActivity(settingIntent);
		finish();
	}

	/**
	 * Opens the launcher's home screen in a new task.
	 */
	private void goHome() {
		Intent intent = new Intent();

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {		
		goHome();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		authClient = new FilterClient(this);
		final Window window = getWindow();
		// requestFeature must come before setContentView or the framework throws, and the icon can
		// only be set after the layout is in place.
		window.requestFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.pcvalidateactivity);
		window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);

		loginField = findViewById(R.id.PCValidateActivity_etLogin);
		passwordField = findViewById(R.id.PCValidateActivity_etPassword);

		final Button login = findViewById(R.id.PCValidateActivity_LoginBtn);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If either field is empty, nothing is sent and the click has no effect.
				if(!loginField.getText().toString().equals("") && !passwordField.getText().toString().equals("")) {
					// An empty string is passed as the third argument; the result is posted to
					// resultHandler.
					authClient.register(loginField.getText().toString(), passwordField.getText().toString(), "", resultHandler);
				}
			}
		});

		final Button closeBtn = findViewById(R.id.PCValidateActivity_CloseBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goHome();
				finish();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			return new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
					.setMessage("Some message")
					.setPositiveButton(android.R.string.ok, dismissListener)
					.setNegativeButton(android.R.string.cancel, null).create();
		}
		return null;
	}

	/**
	 * Dialog 0 is built once with a placeholder message; its real text is set here each time it is
	 * shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {

		case 0:
			if (dialog instanceof AlertDialog) {
				AlertDialog d = (AlertDialog) dialog;
				d.setMessage("Username or Password is incorrect");
				d.show();
			}
			break;
		}
	}

	private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface d, int w) {
			// Choosing OK after a failed login also closes this screen and goes home.
			d.dismiss();
			goHome();
			finish();
		}
	};

	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 201:
					launchSettings();
					finish();
					break;
				case 202:
					// Only arg1 0 shows the error; code 202 with any other arg1 does nothing.
					if (msg.arg1 == 0)
						showDialog(0);
					break;
				default:
					break;
			}
		}
	};
}
