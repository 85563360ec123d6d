/*
 * Server code for the identity-card binding state; only the bound state has a constant.
 */
package com.torlevel.token.enums;

/**
 * 通行证的身份证绑定状态
 */
public enum IDCardStatus {
	BINDING("1"); // 已绑定

	private final String code;

	IDCardStatus(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
