/*
 * Keeps in-memory records of when the device info was last uploaded, when an SMS code was last
 * sent, when an ID-card number was last submitted, and how many ID-card checks remain; the class
 * only stores these values and leaves every comparison and decrement to its callers.
 */
package com.torlevel.token.model;

/**
 * 用于记录应用状态以做出相应处理
 * 
 */
public class AppRecoder {

	// 上一次上传设备信息的时间
	private long lastUploadDeviceTime = 0;
	// 上一次单用户发送验证码的时间
	private long lastSendSMSTime = 0;
	// 上次提交身份证号验证的时间
	private long lastIDCardValidateTime = 0;
	// 身份证号验证次数,默认五次
	private int idCardValidateCount = 5;

	public long getLastSendSMSTime() {
		return lastSendSMSTime;
	}

	public void setLastSendSMSTime(long lastSendSMSTime) {
		this.lastSendSMSTime = lastSendSMSTime;
	}

	public long getLastIDCardValidateTime() {
		return lastIDCardValidateTime;
	}

	public void setLastIDCardValidateTime(long lastIDCardValidateTime) {
		this.lastIDCardValidateTime = lastIDCardValidateTime;
	}

	public int getIdCardValidateCount() {
		return idCardValidateCount;
	}

	public void setIdCardValidateCount(int idCardValidateCount) {
		this.idCardValidateCount = idCardValidateCount;
	}

	public long getLastUploadDeviceTime() {
		return lastUploadDeviceTime;
	}

	public void setLastUploadDeviceTime(long lastUploadDeviceTime) {
		this.lastUploadDeviceTime = lastUploadDeviceTime;
	}
}
