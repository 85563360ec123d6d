/*
 * Kinds of protection, each mapped to the string code exchanged with the server.
 */
package com.torlevel.token.enums;

/**
 * 保护类型
 */
public enum ProtectType {
	LOGIN_LOCK("1"), // 登录锁
	LOGIN_PROTECT("2"), // 登录保护
	PAY_PROTECT("3"); // 支付保护

	private final String code;

	ProtectType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
