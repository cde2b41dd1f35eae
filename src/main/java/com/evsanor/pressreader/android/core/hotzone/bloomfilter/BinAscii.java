package com.evsanor.pressreader.android.core.hotzone.bloomfilter;

/**
 * Binary/ASCII conversions named after their Python binascii counterparts, for data produced by
 * the server in that form.
 */
public class BinAscii {

	private BinAscii() {
	}

	/**
	 * Hex text to bytes, two digits per byte, either case: "0aFF" gives {0x0a, 0xff}. An odd
	 * length or a non-hex digit throws IllegalArgumentException.
	 */
	public static byte[] unhexlify(String hex) {
		int length = hex.length();
		if (length % 2 != 0) {
			throw new IllegalArgumentException("Odd-length string");
		}

		byte[] result = new byte[length / 2];
		for (int i = 0; i < result.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("Non-hexadecimal digit found");
			}
			result[i] = (byte) ((high << 4) | low);
		}
		return result;
	}
}
