/*
 * Stores the registration key in the private "token.store" preferences under "token"; getToken
 * returns null until setToken has been called.
 */
package com.dorrilia.mwg.pc.filter;

import android.content.Context;
import android.content.SharedPreferences;

public class TokenStore {
	private SharedPreferences tokenPrefs; 

	public TokenStore(Context context) {
		tokenPrefs = context.getSharedPreferences(
				"token.store", Context.MODE_PRIVATE);
	}

	public String getToken() {
		return tokenPrefs.getString("token", null);
	}

	public void setToken(String token) {
		tokenPrefs.edit().putString("token", token).commit();
	}
	
}
