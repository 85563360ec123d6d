/*
 * The newest release the server reports. AboutActivity compares versionCode with the installed
 * app's code to decide whether an update exists. It shows versionName and the versionInfo lines
 * joined with newlines, and opens url to download.
 */
package com.torlevel.token.model;

/**
 * 服务器上的最新版本
 */
public class Version {
	/**
	 * An integer build number; a larger value than the installed one means a newer release, for
	 * example 15 against 14.
	 */
	private int versionCode;
	private String apkName;
	private String apkSize;
	private String versionName;
	private String introduction;
	private String releaseTime;
	private String remark;
	private String url; // 下载地址
	private String[] versionInfo; // 更新内容，每行一条

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	public void setApkSize(String apkSize) {
		this.apkSize = apkSize;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public void setReleaseTime(String releaseTime) {
		this.releaseTime = releaseTime;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String[] getVersionInfo() {
		return versionInfo;
	}

	public void setVersionInfo(String[] versionInfo) {
		this.versionInfo = versionInfo;
	}
}
