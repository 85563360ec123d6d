/*
 * Persists the launch lock settings in the private "LAUNCHLOCK" preference file: the lock flags, a
 * gesture and a digital password, and a try limit. Passwords are reversed and then passed to
 * CodecUtil.base64encode before storage, and load applies base64decode first and then reverses, so
 * the two steps undo each other in opposite order.
 */
package com.torlevel.token.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlevel.token.model.LaunchLock;
import com.torlevel.token.util.CodecUtil;

/**
 * 记录是否打开启动锁,用户设置的密码;
 * 
 *
 */
public class LaunchLockDao extends BaseDao {

	private final String TAG = "LAUNCHLOCK";

	public LaunchLockDao(Context context) {
		super(context);
	}

	public void save(LaunchLock launchLock) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("locked", launchLock.isLocked());
		editor.putBoolean("gestureLocked", launchLock.isGestureLocked());
		editor.putBoolean("digitalLocked", launchLock.isDigitalLocked());

		String gesturePass = launchLock.getGesturePassword();
		// A null password is skipped rather than removed, so the previously stored value stays in
		// place after this save. For example, "1234" is stored as the encoding of "4321".
		if (gesturePass != null) {
			gesturePass = new StringBuffer(gesturePass).reverse().toString();
			gesturePass = CodecUtil.base64encode(gesturePass);
			editor.putString("gesturePassword", gesturePass);
		}

		String digitalPass = launchLock.getDigitalPassword();
		if (digitalPass != null) {
			digitalPass = new StringBuffer(digitalPass).reverse().toString();
			digitalPass = CodecUtil.base64encode(digitalPass);
			editor.putString("digitalPassword", digitalPass);
		}
		editor.putInt("tryLimit", launchLock.getTryLimit());
		editor.commit();
	}

	public LaunchLock load() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		LaunchLock launchLock = new LaunchLock();
		launchLock.setLocked(sharedPreferences.getBoolean("locked", false));
		launchLock.setGestureLocked(sharedPreferences.getBoolean(
				"gestureLocked", false));
		launchLock.setDigitalLocked(sharedPreferences.getBoolean(
				"digitalLocked", false));

		String gesturePassword = sharedPreferences.getString(
				"gesturePassword", null);
		// Null here means no password was ever saved, and it is passed on to the LaunchLock as
		// null.
		if (gesturePassword != null) {
			gesturePassword = CodecUtil.base64decode(gesturePassword);
			gesturePassword = new StringBuffer(gesturePassword).reverse().toString();
		}

		String digitalPassword = sharedPreferences.getString(
				"digitalPassword", null);
		if (digitalPassword != null) {
			digitalPassword = CodecUtil.base64decode(digitalPassword);
			digitalPassword = new StringBuffer(digitalPassword).reverse().toString();
		}

		launchLock.setGesturePassword(gesturePassword);
		launchLock.setDigitalPassword(digitalPassword);
		// Before any save the try limit loads as 5 and all three flags as false.
		launchLock.setTryLimit(sharedPreferences.getInt("tryLimit", 5));
		return launchLock;
	}
}
