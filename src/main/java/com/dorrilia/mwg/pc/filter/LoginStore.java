/*
 * Keeps the login details, each in its own private preferences file: name, password, username,
 * subscription and a settings back-pressed flag. saveCredentials writes them all and clears the
 * flag. The getters return null when nothing was saved, except getName, which returns an empty
 * string.
 */
package com.dorrilia.mwg.pc.filter;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginStore {
	
	private SharedPreferences nameStore;
	private SharedPreferences passwordStore;
	private SharedPreferences usernameStore;
	private SharedPreferences subscriptionStore;
	private SharedPreferences settingsBackPressedStore;

	public LoginStore(Context context) {

		nameStore = context.getSharedPreferences("login.name",
				Context.MODE_PRIVATE);
		passwordStore = context.getSharedPreferences("login.password",
				Context.MODE_PRIVATE);
		usernameStore = context.getSharedPreferences("login.username",
				Context.MODE_PRIVATE);
		subscriptionStore = context.getSharedPreferences(
				"login.subscription", Context.MODE_PRIVATE);
		settingsBackPressedStore = context.getSharedPreferences("login.pcsettingsbackpressed",
				Context.MODE_PRIVATE);
	}
	public String getName() {
		return nameStore.getString("login.name", "");
	}

	/**
	 * Each value is committed separately. FilterClient passes its sequence id as the username
	 * argument, so getUsername returns that id.
	 */
	public void saveCredentials(String name, String password, String username,
			String subscription) {
		nameStore.edit().putString("login.name", name).commit();
		passwordStore.edit().putString("login.password", password).commit();
		usernameStore.edit().putString("login.username", username).commit();
		subscriptionStore.edit().putString("login.subscription", subscription)
				.commit();
		settingsBackPressedStore.edit().putBoolean("login.pcsettingsbackpressed", false).commit();
	}

	public void setSettingsBackPressed(boolean    value) {
        settingsBackPressedStore.edit().putBoolean("login.pcsettingsbackpressed", value).commit();
	}

	public String getSavedName() {
		return nameStore.getString("login.name", null);
	}

	public String getSubscription() {
		return subscriptionStore.getString("login.subscription", null);
	}


	public String getPassword() {
		return passwordStore.getString("login.password", null);
	}

	public String getUsername() {
		return usernameStore.getString("login.username", null);
	}
}
