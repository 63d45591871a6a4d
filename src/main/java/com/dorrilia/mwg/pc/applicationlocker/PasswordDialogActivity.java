/*
 * Shows a password setup dialog for id 1: both fields must be at least six characters and equal,
 * then the password goes to AppLockManager and the dialog is cancelled. onPrepareDialog attaches a
 * cancel listener that reports 1 to the listener field when one is set, so the report comes both
 * after a successful set and when the dialog is cancelled otherwise.
 */
package com.dorrilia.mwg.pc.applicationlocker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dorrilia.mwg.R;

public class PasswordDialogActivity extends Activity {
	// We may override "onCreateDialog" for the different types of Dialogs
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 1 is handled. Its dialog is returned, so the activity prepares, shows and
		// manages it; other ids get the superclass value.
		switch (id) {
		case 1:
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_set_password);
			dialog.setTitle(R.string.setup_pass);

			dialog.findViewById(R.id.btn_set_pass).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String pass = ((EditText) dialog.findViewById(R.id.pass))
									.getText().toString();
							String confirmPass = ((EditText) dialog.findViewById(R.id.confirm_pass))
									.getText().toString();

							// The length check comes first, so two equal three-character entries
							// get the minimum-length message, not a mismatch message.
							if (pass.length() < 6 || confirmPass.length() < 6) {
								Toast.makeText(PasswordDialogActivity.this,R.string.pass_min_6,
										Toast.LENGTH_LONG).show();
								return;
							}

							if (!pass.equals(confirmPass)) {
								Toast.makeText(PasswordDialogActivity.this,R.string.pass_no_matched,
										Toast.LENGTH_LONG).show();
								return;
							}
							AppLockManager.init(TopApplication.getInstance())
									.setPasswordProtected(pass);
							// cancel rather than dismiss, so the cancel listener set in
							// onPrepareDialog also runs after a successful set.
							dialog.cancel();
						}
					});

			return dialog;
		}// switch

		return super.onCreateDialog(id);
	}

	// Create a Listener interface
	public interface DialogCallback {
		void onResult(int dialogId);
	}

	DialogCallback listener;

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The listener field is read at prepare time; if it is null then, this showing gets no
		// cancel listener. It reports 1 whatever id is being prepared.
		if (listener != null)
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					listener.onResult(1);
				}
			});
		else
			listener = null;
	}
}
