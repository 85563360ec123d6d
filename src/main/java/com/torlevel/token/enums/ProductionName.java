package com.torlevel.token.enums;

/**
 * 支付产品标识
 *
 */
public enum ProductionName {
	/**
	 * Reordering these constants changes their ordinal() values.
	 */
	LX_GAME,
	SC_GAME,
	AU_GAME,
	GT_GAME,
	GDOL_GAME,
	PAY_FOR_SELF,	// pay U9token 自己充值
	PAY_FOR_OTHER 	// pay U9token 给别人支付
}
