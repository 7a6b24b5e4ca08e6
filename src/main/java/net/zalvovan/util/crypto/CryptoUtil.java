/*
 * Two inverse conversions: hex2Bytes reads two characters per byte and bytes2Hex writes two, so a
 * round trip yields lower-case text.
 */
package net.zalvovan.util.crypto;

/**
 * Hex text to bytes and back. Keys, IVs and cipher texts travel as hex strings.
 */
public class CryptoUtil {
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Upper and lower case digits are read alike. Odd-length or non-hex text throws
	 * IllegalArgumentException.
	 */
	public static byte[] hex2Bytes(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length : " + hex.length());
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("not hex : " + hex.substring(i * 2, i * 2 + 2));
			}
			// For "aF", high is 10 and low is 15, so (10 << 4) | 15 = 175, stored as the byte -81.
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	/**
	 * Lower-case digits, two per byte.
	 */
	public static String bytes2Hex(byte[] bytes) {
		char[] hex = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The shift sign-extends negative bytes, so the mask keeps only the high nibble. For
			// -81 this gives 10, which is 'a'.
			hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
			hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
		}
		return new String(hex);
	}
}
