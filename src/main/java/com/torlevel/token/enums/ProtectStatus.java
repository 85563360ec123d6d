/*
 * States of a protect item. Both constants carry the code "1", so the Production field being
 * compared decides the meaning.
 */
package com.torlevel.token.enums;

/**
 * 保护项的状态
 */
public enum ProtectStatus {
	login_locked("1"), // 已锁定
	login_protected("1"); // 已保护

	private final String code;

	ProtectStatus(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
