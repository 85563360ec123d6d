package com.torlevel.token.util;

/**
 * 字符串工具
 */
public class StringUtil {

	/**
	 * True for null, empty or white space only.
	 */
	public static boolean isBlankStr(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 隐藏用户名或手机号的中间部分，如13812345678显示为138*****678，alice显示为a***e。
	 * A third of the characters stays at each end; null gives "".
	 */
	public static String addAsterisk(String str) {
		if (str == null) {
			return "";
		}
		int length = str.length();
		if (length < 2) {
			return str;
		}
		int keep = Math.max(1, length / 3);
		if (keep * 2 >= length) {
			// Two characters: only the last one is hidden.
			return str.substring(0, 1) + "*";
		}
		StringBuilder masked = new StringBuilder(str.substring(0, keep));
		for (int i = keep; i < length - keep; i++) {
			masked.append('*');
		}
		return masked.append(str.substring(length - keep)).toString();
	}
}
