/*
 * Saves and loads an AppRecoder as four values in the private "APPRECODER" preference file,
 * writing them together in one commit.
 */
package com.torlevel.token.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlevel.token.model.AppRecoder;

/**
 * 应用的一些需要记录的数据,用key-value形式记录
 * 
 *
 */
public class AppRecoderDao extends BaseDao {

	private final String TAG = "APPRECODER";

	public AppRecoderDao(Context context) {
		super(context);
	}
	
	public void save(AppRecoder appRecoder){
		SharedPreferences sharedPreferences = context.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Every field is written on each save, so save overwrites all four stored values even if
		// only one changed.
		editor.putLong("lastSendSMSTime", appRecoder.getLastSendSMSTime());
		editor.putLong("lastIDCardValidateTime",
				appRecoder.getLastIDCardValidateTime());
		editor.putInt("idCardValidateCount",
				appRecoder.getIdCardValidateCount());
		editor.putLong("lastUploadDeviceTime",
				appRecoder.getLastUploadDeviceTime());
		
		editor.commit();
	}
	
	public AppRecoder load(){
		SharedPreferences sharedPreferences = context.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		
		AppRecoder appRecoder = new AppRecoder();
		appRecoder.setLastSendSMSTime(sharedPreferences.getLong(
				"lastSendSMSTime", 0));
		appRecoder.setLastIDCardValidateTime(sharedPreferences.getLong(
				"lastIDCardValidateTime", 0));
		// Before any save, the three timestamps load as 0 and the validation count loads as 5, so
		// a fresh install starts with a count of 5.
		appRecoder.setIdCardValidateCount(sharedPreferences.getInt(
				"idCardValidateCount", 5));
		appRecoder.setLastUploadDeviceTime(sharedPreferences.getLong(
				"lastUploadDeviceTime", 0));
		
		return appRecoder;
	}
}
