/*
 * Holds a token's serial number, PIN and its offset from server time, so the server clock can be
 * estimated locally without another request; latestSync starts at construction time.
 */
package com.torlevel.token.model;

public class Token {
	private String sn;
	private String pin;
	private long timeDifference = 0;// 时间差,本地时间减去本字段的时间差等于服务器时间
	private long latestSync = System.currentTimeMillis();// 上一次同步的时间

	/**
	 * 根据服务器时间设置该token的时间差
	 * 
	 * @param serverTime
	 *            服务器时间
	 */
	public void setTimeDifferenceWithServerTime(long serverTime) {
		long now = System.currentTimeMillis();
		// The offset is local minus server; e.g. local 1,000,000 and server 400,000 give 600,000,
		// and when the local clock later reads 1,500,000, getServerTime returns 900,000.
		timeDifference = now - serverTime;
		latestSync = now;
	}

	public long getServerTime() {
		return System.currentTimeMillis() - timeDifference;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public long getTimeDifference() {
		return timeDifference;
	}

	public void setTimeDifference(long timeDifference) {
		this.timeDifference = timeDifference;
	}

	public long getLatestSync() {
		return latestSync;
	}

	public void setLatestSync(long latestSync) {
		this.latestSync = latestSync;
	}
}
