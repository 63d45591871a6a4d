/*
 * Persists one boolean in the private "login.state" preferences under "state", defaulting to
 * false. A failed token validation writes true and an allowed one writes false.
 */
package com.dorrilia.mwg.pc.filter;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginState implements SafeSearchState {

	private SharedPreferences stateStore;
	private Boolean cachedState = null;

	public LoginState(Context context) {
		stateStore = context.getSharedPreferences("login.state",
				Context.MODE_PRIVATE);
	}

	/**
	 * commit writes before returning, so a following getState sees the new value.
	 */
	public void setState(boolean state) {
		stateStore.edit().putBoolean("state", state).commit();
		cachedState = Boolean.valueOf(state);
	}

	public boolean getState() {
		if (cachedState == null) {
			cachedState = stateStore.getBoolean("state", false);
		}
		return stateStore.getBoolean("state", false);
	}
}
