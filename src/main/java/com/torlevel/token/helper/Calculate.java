/*
 * Each check is true only when the timestamp lies strictly inside a window ending now: one minute
 * for SMS, one day for ID-card checks and device uploads.
 */
package com.torlevel.token.helper;

public class Calculate {

	public static boolean isInSMSSendInterval(long lastGetTime) {
		long dif = System.currentTimeMillis() - lastGetTime;
		// A future timestamp gives a negative dif, hence false.
		if (0 < dif && dif < (60 * 1000))
			return true;
		return false;
	}

	public static boolean isInIDCardValidateInterval(long lastGetTime) {
		long dif = System.currentTimeMillis() - lastGetTime;
		if (0 < dif && dif < (24 * 60 * 60 * 1000))
			return true;
		return false;
	}

	/**
	 * 检测上传设备信息是否是24小时内
	 */
	public static boolean isInUploadDeviceInterval(long lastGetTime) {
		long dif = System.currentTimeMillis() - lastGetTime;
		if (0 < dif && dif < (24 * 60 * 60 * 1000))
			return true;
		return false;
	}
}
