/*
 * Data for one passport bound to this token. It holds the database key, contact and display
 * fields, a VIP level code and a flag marking the selected passport. create_time defaults to the
 * construction time in epoch milliseconds, so loaded records must call setCreate_time to keep
 * their stored time.
 */
package com.torlevel.token.model;

/**
 * 绑定到本令牌的通行证
 */
public class Passport {
	private Long id; // 数据库主键，保存前为null
	private String username;
	private String cellphone;
	private String nickname;
	private String avator_uri;
	/**
	 * Holds codes such as "0" for not VIP through "6" for staff, kept as a string to match the
	 * server.
	 */
	private String vipLevel; // VipLevel的code
	private boolean selected = false; // 是否为当前选中的通行证
	private long create_time = System.currentTimeMillis(); // 创建时间

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCellphone() {
		return cellphone;
	}

	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvator_uri() {
		return avator_uri;
	}

	public void setAvator_uri(String avator_uri) {
		this.avator_uri = avator_uri;
	}

	public String getVipLevel() {
		return vipLevel;
	}

	public void setVipLevel(String vipLevel) {
		this.vipLevel = vipLevel;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}
}
