package com.torlevel.token.enums;

/**
 * 通行证的VIP等级
 */
public enum VipLevel {
	NOT_VIP("0"), // 非VIP
	NORMAL("1"), // 普通VIP
	GOLD_VIP("2"), // 金卡
	BLACK_CARD("3"), // 黑卡
	HONORABLE("4"), // 尊贵
	ESALSE("5"), // 直营用户
	STAFF("6"); // 员工

	private final String code;

	VipLevel(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
