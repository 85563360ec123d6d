/*
 * One protectable product as sent by the server. It holds an id, a type code, a name, protect and
 * unprotect times, protect and lock state codes, and an icon address. The state fields are strings
 * to be compared with ProtectStatus codes.
 */
package com.torlevel.token.model;

/**
 * 可受保护的产品（游戏或支付）
 */
public class Production {
	private String p_id;
	private String pdt_type; // ProductionType的code
	private String p_name;
	private long p_time; // 保护时间
	private String p_type; // ProtectStatus.login_protected时为已保护
	private long unp_time; // 取消保护时间
	/**
	 * Both p_type and p_locked use "1" for their set state, matching the code the two
	 * ProtectStatus constants share.
	 */
	private String p_locked; // ProtectStatus.login_locked时为已锁定
	private String iconURL; // 图标地址

	public String getP_id() {
		return p_id;
	}

	public void setP_id(String p_id) {
		this.p_id = p_id;
	}

	public String getPdt_type() {
		return pdt_type;
	}

	public void setPdt_type(String pdt_type) {
		this.pdt_type = pdt_type;
	}

	public String getP_name() {
		return p_name;
	}

	public void setP_name(String p_name) {
		this.p_name = p_name;
	}

	public void setP_time(long p_time) {
		this.p_time = p_time;
	}

	public String getP_type() {
		return p_type;
	}

	public void setP_type(String p_type) {
		this.p_type = p_type;
	}

	public void setUnp_time(long unp_time) {
		this.unp_time = unp_time;
	}

	public String getP_locked() {
		return p_locked;
	}

	public void setP_locked(String p_locked) {
		this.p_locked = p_locked;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}
}
