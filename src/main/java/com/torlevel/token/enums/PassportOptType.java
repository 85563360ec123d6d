package com.torlevel.token.enums;

/**
 * Reordering these constants changes their ordinal() values.
 */
public enum PassportOptType {
	BINDLING, // 绑定
	UNBUNDLING, // 解绑
	ID_CARD_VALIDATE, // 实名认证
	EMAIL_VALIDATE, // 邮箱认证 
	SMS_SEND // 发送短信
}
