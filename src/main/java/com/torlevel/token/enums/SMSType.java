/*
 * How an SMS verification code is delivered, as the code sent to the server.
 */
package com.torlevel.token.enums;

/**
 * 短信验证码的发送方式
 */
public enum SMSType {
	BY_USERNAME("1"), // 发送到通行证绑定的手机
	BY_CELLPHONE("2"); // 发送到指定的手机

	private final String code;

	SMSType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
