/*
 * Builds a salted token by hashing the input with MD5 together with a random numeric salt. The 32
 * hex digits of the hash are then interleaved with the 16 salt characters into 48 characters.
 * getCardNo masks a 20-character card number for display.
 */
package com.belrero.gxetc.utils;

import android.util.Log;

import java.security.MessageDigest;
import java.security.SecureRandom;

public class SecurityUtil {

	public static String generate(String token) {

        SecureRandom rand = new SecureRandom();
        int val1 = rand.nextInt(99999999);

		SecureRandom rand2 = new SecureRandom();
		int val2 = rand2.nextInt(99999999);

		// Each value is 0..99999998, so the joined string has 2 to 16 digits, and zeros pad it to
		// 16.
		String salt = String.valueOf(val1) + String.valueOf(val2);

		// make sure its exactly 16 characters
		while (salt.length() < 16) {
			salt += "0";
		}

		Log.i("Security", "salt after append = " + salt);

		try {
			token = md5Encode(token + salt);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		char[] stringArray = token.toCharArray();

		char[] saltArray = salt.toCharArray();

		int sizeToArrray = 48;
		char[] token_result = new char[sizeToArrray];

		// 每两个md5字符之间插入一个salt字符
		for (int a = 0, b = 0, c = 0; a < 48; a += 3, b++, c += 2) {

			token_result[a] = stringArray[c];

			token_result[a + 1] = saltArray[b];

			token_result[a + 2] = stringArray[c + 1];

		}

		return new String(token_result);

	}

	public static String md5Encode(String s) throws Exception {

		MessageDigest alga;
		try {
			alga = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
			return "";
		}

		byte[] digesta = alga.digest(s.getBytes("UTF-8"));

		StringBuffer buf = new StringBuffer();
		for (int offset = 0; offset < digesta.length; offset++) {
			// Masking maps signed bytes to 0..255, and the leading 0 keeps every byte at two hex
			// digits.
			int i = digesta[offset] & 0xFF;
			if (i < 0x10)
				buf.append("0");
			buf.append(Integer.toHexString(i));
		}
		return buf.toString();

	}

	public static String getCardNo(String cardNo) {
		// For "62170000000000001234" the result is "6217 **** **** **** 1234".
		if (cardNo.length() == 20) {
			String tmp = cardNo.substring(0, 4) + " **** **** **** ";
			cardNo = tmp + cardNo.substring(16);
		}
		return cardNo;
	}

}
