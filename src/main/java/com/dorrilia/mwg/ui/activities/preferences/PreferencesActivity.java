/*
 * Builds the settings screen from a preference resource and wires each entry's click to an action.
 * Some clicks open other screens; the parental-control entries pass their own key to the login
 * screen. Each privacy clear first asks for confirmation, then shows a progress dialog that is
 * held in the shared progressDialog field. A worker task then clears the data, and a Handler
 * created on the UI thread dismisses that dialog. Any change in the default shared preferences
 * makes the main browser screen reload its settings.
 */
package com.dorrilia.mwg.ui.activities.preferences;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.util.List;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.manager.WebViewManager;
import com.dorrilia.mwg.data.BookmarkLoader;
import com.dorrilia.mwg.util.AppUtils;
import com.dorrilia.mwg.util.DebugLog;
import com.dorrilia.mwg.pc.ui.PCLoginActivity;
import com.dorrilia.mwg.ui.activities.AboutActivity;
import com.dorrilia.mwg.ui.activities.MPCBrowserMain;
import com.dorrilia.mwg.ui.components.MPCWebView;

/**
 * Preference screen that lets the user set the homepage, parental control
 * options, the debug log, open the about screen and clear history, form data,
 * cache and cookies.
 */
public class PreferencesActivity extends PreferenceActivity {

	/**
	 * Held in a field because SharedPreferences keeps its change listeners only weakly, so a
	 * listener stored nowhere else could be garbage-collected and stop firing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

	/**
	 * Set by each clear method and dismissed by the running task's handler, so it must be assigned
	 * before that task is started.
	 */
	private ProgressDialog progressDialog;

	public CheckBoxPreference checkBoxPreference = null;
	public CheckBoxPreference debugModePreference;

	private String packageName = "com.dorrilia.mwg";

	private String tag = getClass().getSimpleName();

	private void openHomepageSettings() {
		startActivity(new Intent(this, HomepagePreferenceActivity.class));
	}

	/**
	 * The preference key is passed as the "Action" extra, so one login screen can serve the four
	 * parental-control entries.
	 */
	private void openPcLogin(String optionSelected) {
		Intent intent = new Intent(this, PCLoginActivity.class);
		intent.putExtra("Action", optionSelected);
		startActivity(intent);
	}

	private void openAbout() {
		startActivity(new Intent(this, AboutActivity.class));
	}

	/**
	 * The dialog is shown before the task is created, because the task's handler dismisses
	 * whatever progressDialog holds.
	 */
	private void clearHistory() {
		progressDialog = ProgressDialog.show(this, getResources().getString(
				R.string.Commons_PleaseWait), getResources().getString(
				R.string.Commons_ClearingHistory));
		new ClearHistoryTask(this);
	}

	private void confirmClearHistory() {

		// The dialog's listener closes the confirmation before starting the clear. Declining does
		// nothing.
		AppUtils.showConfirmDialog(this, android.R.drawable.ic_dialog_alert,
				R.string.Commons_ClearHistory,
				R.string.Commons_NoUndoMessage,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						clearHistory();
					}
				});

	}

	private void clearFormData() {
		progressDialog = ProgressDialog.show(this, getResources().getString(
				R.string.Commons_PleaseWait), getResources().getString(
				R.string.Commons_ClearingFormData));
		new ClearFormDataTask();
	}

	private void confirmClearFormData() {

		AppUtils.showConfirmDialog(this, android.R.drawable.ic_dialog_alert,
				R.string.Commons_ClearFormData,
				R.string.Commons_NoUndoMessage,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						clearFormData();
					}
				});

	}

	private void clearCache() {
		progressDialog = ProgressDialog.show(this, getResources().getString(
				R.string.Commons_PleaseWait), getResources().getString(
				R.string.Commons_ClearingCache));
		new ClearCacheTask();
	}

	private void confirmClearCache() {

		AppUtils.showConfirmDialog(this, android.R.drawable.ic_dialog_alert,
				R.string.Commons_ClearCache,
				R.string.Commons_NoUndoMessage,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						clearCache();
					}
				});

	}

	private void clearCookies() {
		progressDialog = ProgressDialog.show(this, getResources().getString(
				R.string.Commons_PleaseWait), getResources().getString(
				R.string.Commons_ClearingCookies));
		new ClearCookiesTask();
	}

	private void confirmClearCookies() {

		AppUtils.showConfirmDialog(this, android.R.drawable.ic_dialog_alert,
				R.string.Commons_ClearCookies,
				R.string.Commons_NoUndoMessage,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						clearCookies();
					}
				});

	}

	/**
	 * Each task starts its own thread from its constructor. Field initializers run before the
	 * constructor body, so the handler already exists when run() uses it.
	 */
	private class ClearHistoryTask implements Runnable {

		private Context context;

		public ClearHistoryTask(Context context) {
			this.context = context;
			new Thread(this).start();
		}

		/**
		 * Runs on a background thread. The database is opened, emptied of history and closed
		 * before each WebView's back-forward list is cleared on the UI thread.
		 */
		public void run() {
			try {
				BookmarkLoader bookmarkLoader = new BookmarkLoader(context);
				bookmarkLoader.open();
				bookmarkLoader.clearHistory();
				bookmarkLoader.close();
				final List<MPCWebView> webViews = WebViewManager.getInstance()
						.getWebViews();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// WebView calls are made on the UI thread, which is why they are posted
						// through runOnUiThread and not run on the worker thread.
						for (MPCWebView webView : webViews) {
							webView.clearHistory();
						}
					}
				});
			} catch (Exception e) {
				Log.d(tag, String.valueOf(e.getMessage()));
			}
			// Sent outside the try, so the progress dialog is dismissed even when clearing the
			// stored history throws.
			handler.sendEmptyMessage(0);
		}

		/**
		 * A no-argument Handler binds to the Looper of the thread that creates it. The task is
		 * created from a click handler on the UI thread, so handleMessage runs there and can
		 * dismiss the dialog.
		 */
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
			}
		};

	}

	private class ClearFormDataTask implements Runnable {

		public ClearFormDataTask() {
			new Thread(this).start();
		}

		public void run() {
			try {
				final List<MPCWebView> webViews = WebViewManager.getInstance()
						.getWebViews();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Each WebView that the manager returns has its saved form data cleared.
						for (MPCWebView webView : webViews) {
							webView.clearFormData();
						}
					}
				});
			} catch (Exception e) {
				Log.d(tag, String.valueOf(e.getMessage()));
			}
			handler.sendEmptyMessage(0);
		}

		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
			}
		};

	}

	private class ClearCacheTask implements Runnable {

		public ClearCacheTask() {
			new Thread(this).start();
		}

		public void run() {
			try {
				// All of the work, including the dismissal message, runs on the UI thread. The
				// worker thread only posts it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only the first WebView in the manager's list is cleared, with true
						// passed to clearCache. An empty list makes get(0) throw inside the posted
						// runnable, outside this try.
						MPCWebView mPCWebView = WebViewManager.getInstance()
								.getWebViews().get(0);
						mPCWebView.clearCache(true);
						handler.sendEmptyMessage(0);
					}

				});
			} catch (Exception e) {
				Log.d(tag, String.valueOf(e.getMessage()));
			}

		}

		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
			}
		};

	}

	private class ClearCookiesTask implements Runnable {

		public ClearCookiesTask() {
			new Thread(this).start();
		}

		public void run() {
			try {
				CookieManager cookieManager = CookieManager.getInstance();

				// Called directly on the worker thread. The dismissal message is sent only when
				// this call returns normally.
				cookieManager.removeAllCookie();
				handler.sendEmptyMessage(0);
			} catch (Exception e) {
				Log.d(tag, String.valueOf(e.getMessage()));
			}
		}

		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
			}
		};

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preference keys looked up below must all exist in this resource, since
		// findPreference results are used without null checks.
		addPreferencesFromResource(R.layout.preferencesactivity);

		((EditTextPreference) findPreference("BrowserHistorySize"))
				.getEditText().setKeyListener(
						DigitsKeyListener.getInstance(false, false));

		findPreference("GeneralHomePage")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference arg0) {
								openHomepageSettings();
								return true;
							}

						});

		findPreference("ParentalControlOnOff")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {

							@Override
							public boolean onPreferenceClick(Preference arg0) {
								openPcLogin("ParentalControlOnOff");
								return true;
							}

						});

		findPreference("SendDebugLogToSupport")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference arg0) {
								// When DebugLog.lastWriteOk is true, only a toast is shown and no
								// mail is prepared.
								if (DebugLog.lastWriteOk) {
									Toast.makeText(
											getApplicationContext(),
											"Log is empty, please enable the above debug log, activate the filter and browse to populate log",
											Toast.LENGTH_LONG).show();
								} else {
									String[] recipients = new String[] { "support@company.example" };
									try {
										Intent intent = new Intent(
												Intent.ACTION_SEND);
										intent.putExtra(Intent.EXTRA_EMAIL,
												recipients);
										intent.putExtra(Intent.EXTRA_SUBJECT,
												"Debug Log");
										intent.setType("plain/text");
										intent.putExtra(
												Intent.EXTRA_TEXT,
												"Well, hello support team,\n I have attached the log, which helps you to debug the issue.\nAll the best, \n Customer ");
										intent.putExtra(
												Intent.EXTRA_STREAM,
												Uri.parse("file://"
														+ DebugLog.logFilePath));
										startActivityForResult(intent, 0);
									} catch (Exception e) {
										Toast.makeText(
												getApplicationContext(),
												"Please configure an email account on this device; then, try again",
												Toast.LENGTH_LONG).show();
										Log.e(getClass().getSimpleName(),
												"Mail configure error..", e);
									}

								}
								return true;
							}
						});

		debugModePreference = ((CheckBoxPreference) findPreference("EnableDebugMode"));
		debugModePreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference arg0) {
						// A CheckBoxPreference toggles itself before this click listener runs, so
						// isChecked() already gives the new state.
						if (debugModePreference.isChecked()) {
							// Enabling stores Enable_log=true in the private "Enable_debug_log"
							// file and then writes a log line.
							SharedPreferences sharedPref = getApplicationContext()
									.getSharedPreferences("Enable_debug_log",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putBoolean("Enable_log", true);
							editor.commit();
							DebugLog.logInfo("LOG Enabled", "LOG Enabled");
						} else {
							// Disabling first truncates the log file and writes "LOG Cleared", and
							// only then stores Enable_log=false.
							DebugLog.truncateFile(DebugLog.logFilePath);
							DebugLog.logInfo("LOG Cleared", "LOG Cleared");
							SharedPreferences sharedPref = getApplicationContext()
									.getSharedPreferences("Enable_debug_log",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putBoolean("Enable_log", false);
							editor.commit();
						}
						return true;
					}
				});
		findPreference("ManageAppsRAC")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {

							@Override
							public boolean onPreferenceClick(Preference arg0) {
								openPcLogin("ManageAppsRAC");
								return true;
							}

						});

		findPreference("UpdateAppstoServerRAC")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {

							@Override
							public boolean onPreferenceClick(Preference arg0) {
								openPcLogin("UpdateAppstoServerRAC");
								return true;
							}

						});

		findPreference("UninstallParentalControl")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {

							@Override
							public boolean onPreferenceClick(Preference arg0) {
								openPcLogin("UninstallParentalControl");
								return true;
							}

						});

		findPreference("About").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference arg0) {
						openAbout();
						return true;
					}

				});

		// Each of the four privacy entries goes through a confirmation dialog before its clear
		// task starts.
		findPreference("PrivacyClearHistory")
				.setOnPreferenceClickListener(

				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						confirmClearHistory();
						return true;
					}
				});

		findPreference("PrivacyClearFormData")
				.setOnPreferenceClickListener(

				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						confirmClearFormData();
						return true;
					}
				});

		findPreference("PrivacyClearCache")
				.setOnPreferenceClickListener(

				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						confirmClearCache();
						return true;
					}
				});

		findPreference("PrivacyClearCookies")
				.setOnPreferenceClickListener(

				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						confirmClearCookies();
						return true;
					}
				});

		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				// Fires for every key change in the default shared preferences, including the
				// homepage saved by HomepagePreferenceActivity. It relies on
				// MPCBrowserMain.current being set.
				MPCBrowserMain.current
						.reloadSettings();
			}
		};
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		settings.registerOnSharedPreferenceChangeListener(preferenceListener);

	}

}
