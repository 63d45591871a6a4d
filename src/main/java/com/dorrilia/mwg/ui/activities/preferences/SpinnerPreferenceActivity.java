package com.dorrilia.mwg.ui.activities.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorrilia.mwg.R;

/**
 * Base for a dialog-style preference screen with a spinner, a text field and Ok/Cancel buttons.
 * Subclasses supply the prompt and entry resources and react to picks and confirmation.
 */
public abstract class SpinnerPreferenceActivity extends Activity {
	protected EditText editText;
	protected Spinner spinner;
	
	/**
	 * Called during activity creation to get the resource id for the prompt
	 * 
	 * @return Spinner prompt string id
	 */
	protected abstract int getPromptResId();
	
	/**
	 * Called when an item is selected from the Spinner.
	 * 
	 * @param index the index of the selected item in the spinner
	 */
	protected abstract void onItemPicked(int index);
	
	/**
	 * Called during activity creation to get the resource id for the Spinner entries array
	 * 
	 * @return Spinner entries array id
	 */
	protected abstract int getEntriesResId();
	
	/**
	 * Called after the ArrayAdapter built from {@link #getEntriesResId()} has been
	 * applied to the Spinner, before the selection listener is set.
	 */
	protected abstract void onSpinnerReady();
	
	/**
	 * Called when the Ok button is clicked, before the activity finishes.
	 */
	protected abstract void onConfirm();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window w = getWindow();
		// requestFeature must come before setContentView, or the framework throws. The icon
		// drawable can only be set once the feature has been requested.
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.base_spinner_custom_preference_activity);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
		        android.R.drawable.ic_dialog_map);
		this.editText = (EditText) findViewById(R.id.BaseSpinnerCustomPreferenceEditText);
		this.spinner = (Spinner) findViewById(R.id.BaseSpinnerCustomPreferenceSpinner);
		
		// set the prompt of the spinner
		spinner.setPromptId(getPromptResId());
		
		// create an array adapter using a string array resource
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		        this, getEntriesResId(),
		        android.R.layout.simple_spinner_item);
		// specify the layout to use when the list of choices
		// appears
		adapter
		        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// apply the adapter to the spinner
		spinner.setAdapter(adapter);
		
		// Runs before the selection listener is attached, so subclasses can prepare editText or
		// the spinner here.
		onSpinnerReady();
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
			        int position, long id) {
				// position indexes the entries array from getEntriesResId().
				onItemPicked(position);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
		
		Button ok = (Button) findViewById(R.id.BaseSpinnerCustomPreferenceOk);
		ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Ok runs onConfirm before closing. Cancel closes without it, so nothing is saved.
				onConfirm();
				SpinnerPreferenceActivity.this.finish();
			}
		});

		Button cancel = (Button) findViewById(R.id.BaseSpinnerCustomPreferenceCancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SpinnerPreferenceActivity.this.finish();
			}
		});
	}
}
