/*
 * Maps each token string to a bound phone number in the private "ESALSE_LIST" preference file.
 */
package com.torlevel.token.dao;

import android.content.Context;
import android.content.SharedPreferences;

public class EsalseDao extends BaseDao {

	private final String TAG_ESALSE = "ESALSE_LIST";

	public EsalseDao(Context context) {
		super(context);
	}

	public void saveEsalse(String token, String esalseBindingTel) {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(TAG_ESALSE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The token itself is the key, so saving again for the same token replaces the earlier
		// number.
		editor.putString(token, esalseBindingTel);
		editor.commit();
	}

	public String loadEsalseBindingTel(String token) {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(TAG_ESALSE, Context.MODE_PRIVATE);
		// Returns an empty string for a token that was never saved.
		return sharedPreferences.getString(token, "");
	}
}
