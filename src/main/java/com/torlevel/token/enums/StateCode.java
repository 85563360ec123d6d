/*
 * Result codes the server returns in a response's state string; callers compare getCode() with it.
 * The default Request.Response state "-1" matches none of these.
 */
package com.torlevel.token.enums;

/**
 * 服务器返回的状态码
 */
public enum StateCode {
	SUCC("1000"), // 成功
	NO_BINDING_CELLPHONE("1010"), // 通行证未绑定手机
	ESALSE_NO_BINDING_CELLPHONE("1011"), // 直营用户未绑定手机
	NO_BINDING_PASSPORT("1012"), // 令牌未绑定通行证
	IDCARD_VALIDATE_FAILED("1013"), // 身份证验证失败
	ONLY_VIP("1014"); // 仅限VIP用户

	private final String code;

	StateCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
