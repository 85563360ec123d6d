/*
 * Derives a six-digit one-time code from a shared key and a timestamp. generate turns the time
 * into a minute string plus a half-minute flag, converts that string and the key to hex character
 * codes, then HMAC-SHA512s the factor with the key and truncates the hash to six decimal digits,
 * so the code changes every 30 seconds.
 */
package com.torlevel.token.helper;

import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OTOP {
	
	/**
	 * Formats in China Standard Time, the server's zone, so the moving factor does not depend on
	 * the phone's time zone.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm-ss", Locale.getDefault());
	static {
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
	}
	
	/**
	 * Only index 6, one million, is read, fixing six digits.
	 */
	private static int[] DIGITS_POWER = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };
	
	public static String generate(String shareKey, long time) {
		String moving = handleTime(time);
		moving = toHexString(moving);
		shareKey = toHexString(shareKey);
		return generateOTOP(shareKey, moving);
	}
	
	private static String handleTime(long time) {
		String formatted = sdf.format(new Date(time));
		String[] temp = formatted.split("-");
		String date = temp[0];
		String ss = temp[1];
		// Seconds 00 to 29 append 0 and 30 to 59 append 1.
		String moving = date + String.valueOf(Integer.parseInt(ss) < 30 ? 0 : 1);
		return moving;
	}
	
	private static String generateOTOP(String shareKey, String movingFactor) {
		while (movingFactor.length() < 16)
			movingFactor = "0" + movingFactor;
		byte[] hash = hmac_sha("HmacSHA512", hexStr2Bytes(shareKey), hexStr2Bytes(movingFactor));
		// The low four bits of the last byte pick an offset from 0 to 15; four bytes from there
		// form the number, with 0x7f keeping it non-negative. Example: binary 1234 gives "001234".
		int offset = hash[hash.length - 1] & 0xf;
		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		String otp = Integer.toString(binary % DIGITS_POWER[6]);
		while (otp.length() < 6)
			otp = "0" + otp;
		return otp;
	}
	
	/**
     * 十六进制转换字节数组
     * 
     * @param hexStr
     *            十六进制
     * @return byte[]
     */
    private static byte[] hexStr2Bytes(String hexStr) {
        // The "10" prefix keeps leading zero bytes that BigInteger would drop: "00ff" becomes
        // bytes 10 00 ff, returning 00 ff.
        byte[] tmp = new BigInteger("10" + hexStr, 16).toByteArray();
        int len = tmp.length - 1;
        byte[] ret = new byte[len];
        for (int i = 0; i < len; i++) {
            ret[i] = tmp[i + 1];
        }
        return ret;
    }
    
    private static byte[] hmac_sha(String crypto, byte[] keyBytes, byte[] text) {
        try {
            Mac hmac;
            hmac = Mac.getInstance(crypto);
            SecretKeySpec macKey = new SecretKeySpec(keyBytes, "RAW");
            hmac.init(macKey);
            return hmac.doFinal(text);
        } catch (GeneralSecurityException gse) {
            throw new UndeclaredThrowableException(gse);
        }
    }
    
	public static String toHexString(String str) {
		String mhex = "";
		for (int i = 0; i < str.length(); i++)
			mhex += Integer.toHexString(str.charAt(i));

		return mhex;
	}
	
}
