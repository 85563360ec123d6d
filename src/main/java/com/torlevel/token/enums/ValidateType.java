/*
 * Lists two validation kinds, idcard and emailCode.
 */
package com.torlevel.token.enums;

public enum ValidateType {
	idcard,
	emailCode;
}
