package com.torlevel.token.model;

/**
 * 服务器上的最新版本
 */
public class Version {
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

	public String getApkName() {
		return apkName;
	}

	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	public String getApkSize() {
		return apkSize;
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

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getReleaseTime() {
		return releaseTime;
	}

	public void setReleaseTime(String releaseTime) {
		this.releaseTime = releaseTime;
	}

	public String getRemark() {
		return remark;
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
