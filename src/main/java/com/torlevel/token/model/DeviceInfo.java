/*
 * Collects device details for upload. The build fields are read when the object is created. The
 * constructor adds the Android ID and, when a telephony service exists, the operator name plus SIM
 * and line identifiers. Any of these that the system returns as null, or refuses with a
 * SecurityException, is stored as an empty string, so those getters do not return null.
 */
package com.torlevel.token.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 上传到服务器的设备信息。手机拒绝提供的项为空字符串。
 */
public class DeviceInfo {
	private String deviceId;
	private String model = Build.MODEL;
	private String osType = "android";
	private String osVersion = Build.VERSION.RELEASE;
	private String operations = "";// 运营商
	private String manufacturer = Build.MANUFACTURER;
	private String imei = "";
	private String iccid = "";
	/**
	 * The first entry of SUPPORTED_ABIS is the device's preferred ABI; an empty array gives "".
	 */
	private String cpu = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
	private String imsi = "";
	private String telphone = "";

	@SuppressLint({ "HardwareIds", "MissingPermission" })
	public DeviceInfo(Context context) {
		deviceId = nonNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service, the operator and identifier fields keep their empty
		// defaults, while the Android ID is already set.
		if (tm == null) {
			return;
		}
		operations = nonNull(tm.getNetworkOperatorName());
		// Newer systems refuse these identifiers to ordinary apps; they stay empty then.
		try {
			// Each identifier has its own try, so a refused one still lets the later ones be read.
			imei = nonNull(tm.getDeviceId());
		} catch (SecurityException e) {
		}
		try {
			iccid = nonNull(tm.getSimSerialNumber());
		} catch (SecurityException e) {
		}
		try {
			imsi = nonNull(tm.getSubscriberId());
		} catch (SecurityException e) {
		}
		try {
			telphone = nonNull(tm.getLine1Number());
		} catch (SecurityException e) {
		}
	}

	/**
	 * Turns null into "" so every collected value can be sent without null checks.
	 */
	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getModel() {
		return model;
	}

	public String getOsType() {
		return osType;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getOperations() {
		return operations;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getImei() {
		return imei;
	}

	public String getIccid() {
		return iccid;
	}

	public String getCpu() {
		return cpu;
	}

	public String getImsi() {
		return imsi;
	}

	public String getTelphone() {
		return telphone;
	}
}
