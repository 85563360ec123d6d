package com.torlevel.token.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlevel.token.model.Token;
import com.torlevel.token.util.CodecUtil;

/**
 * Keeps the token fields in the private SharedPreferences file "TOKEN".
 */
public class TokenDao extends BaseDao {

	private final String TAG = "TOKEN";

	public TokenDao(Context context) {
		super(context);
	}

	public void save(Token token) {
		SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		long timeDifference = token.getTimeDifference();
		String sn = token.getSn();
		long latestSync = token.getLatestSync();
		String pin = token.getPin();
		// A zero difference, a latest sync of zero or below and null strings are skipped, so the
		// stored value stays. save cannot clear a field. The difference is negative when the
		// phone's clock is behind the server's, and is kept then too.
		if(timeDifference != 0)
			editor.putLong("timeDifference", timeDifference);
		if (sn != null)
			editor.putString("sn", sn);
		if (latestSync > 0)
			editor.putLong("latestSync", latestSync);
		if (pin != null) {
			// The pin is reversed and then Base64 encoded. load must undo these steps in the
			// opposite order.
			pin = new StringBuffer(pin).reverse().toString();
			editor.putString("pin", CodecUtil.base64encode(pin));
		}
		// commit writes synchronously and returns only after the write.
		editor.commit();// 执行修改
	}

	/**
	 * Missing keys give a null sn and pin, and 0 for the two longs.
	 */
	public Token load() {
		SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		Token token = new Token();
		token.setSn(sp.getString("sn", null));
		token.setTimeDifference(sp.getLong("timeDifference", 0));
		token.setLatestSync(sp.getLong("latestSync", 0));
		String pin = sp.getString("pin", null);
		if (pin != null) {
			pin = CodecUtil.base64decode(pin);
			pin = new StringBuffer(pin).reverse().toString();
		}
		token.setPin(pin);
		return token;
	}

}
