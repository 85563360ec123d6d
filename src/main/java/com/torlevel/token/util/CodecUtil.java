/*
 * Encoding helpers: an MD5 hex digest of a string's UTF-8 bytes, and Base64 conversion of UTF-8
 * text without line breaks.
 */
package com.torlevel.token.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 编码工具：MD5摘要和Base64
 */
public class CodecUtil {

	/**
	 * MD5 of the UTF-8 bytes, as 32 lowercase hex digits.
	 */
	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a signed byte into 0 to 255, so -1 prints as "ff" and 10
				// as "0a", always two digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	public static String base64encode(String str) {
		// NO_WRAP leaves out line breaks, so long input still encodes to a single line.
		return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String base64decode(String str) {
		// Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
		return new String(Base64.decode(str, Base64.NO_WRAP), StandardCharsets.UTF_8);
	}
}
