package com.dorrilia.mwg.ui.activities.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dorrilia.mwg.R;

public class HomepagePreferenceActivity extends SpinnerPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getPromptResId() {
		return R.string.HomepagePreferenceActivity_Prompt;
	}

	@Override
	protected int getEntriesResId() {
		return R.array.HomepageValues;
	}

	@Override
	protected void onSpinnerReady() {
		// A missing preference falls back to the default URL. The spinner always starts on the
		// first entry with the field editable.
		String homepage = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("GeneralHomePage", "http://www.homepage.example/");
		spinner.setSelection(0);
		editText.setEnabled(true);
		editText.setText(homepage);
	}

	@Override
	protected void onItemPicked(int position) {
		// Entry 0 lets the user type a homepage, and about:start and about:blank are cleared for
		// that when it is picked from a locked entry; a stored homepage shown on opening stays.
		// Any other entry locks the field to the default URL.
		if (position == 0) {
			if (!editText.isEnabled() && (editText.getText().toString().equals("about:start")
					|| editText.getText().toString().equals("about:blank"))) {
				editText.setText(null);
			}
			editText.setEnabled(true);
		} else {
			editText.setEnabled(false);
			editText.setText("http://www.homepage.example/");
		}
	}

	@Override
	protected void onConfirm() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("GeneralHomePage", editText.getText().toString());
		editor.commit();
	}
}
