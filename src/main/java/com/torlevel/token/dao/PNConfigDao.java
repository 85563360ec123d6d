/*
 * Saves and loads the push notification switches as four booleans in the private "PNCONFIG"
 * preference file, all written in one commit.
 */
package com.torlevel.token.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlevel.token.model.PNConfig;

/**
 * 推送通知相关属性
 * 
 *
 */
public class PNConfigDao extends BaseDao {

	private final String TAG = "PNCONFIG";

	public PNConfigDao(Context context) {
		super(context);
	}

	public void save(PNConfig config) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Every switch is written on each save, so the stored set always matches the whole
		// PNConfig passed in.
		editor.putBoolean("enable", config.isEnable());
		editor.putBoolean("sound", config.isSound());
		editor.putBoolean("vibrate", config.isVibrate());
		editor.putBoolean("nightMode", config.isNightMode());

		editor.commit();
	}
	
	public PNConfig load(){
		SharedPreferences sharedPreferences = context.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		PNConfig config = new PNConfig();
		// Before any save, notifications, sound and vibration load as enabled and night mode as
		// off.
		config.setEnable(sharedPreferences.getBoolean("enable", true));
		config.setNightMode(sharedPreferences.getBoolean("nightMode", false));
		config.setSound(sharedPreferences.getBoolean("sound", true));
		config.setVibrate(sharedPreferences.getBoolean("vibrate", true));
		return config;
	}
}
