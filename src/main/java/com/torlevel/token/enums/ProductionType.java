/*
 * Product kinds as the string codes the server uses; compare getCode() with the received string.
 */
package com.torlevel.token.enums;

/**
 * 产品类型
 */
public enum ProductionType {
	GAME("1"), // 游戏
	PAY("2"); // 支付

	private final String code;

	ProductionType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
