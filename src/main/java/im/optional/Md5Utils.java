/*
 * Computes MD5 digests of strings and renders byte arrays as lowercase hex, two characters per
 * byte.
 */
package im.optional;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Md5Utils {
	private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	/**
	 * Hashes the UTF-8 bytes and returns 32 lowercase hex characters; null or empty input, or any
	 * digest failure, gives null.
	 */
	public static String md5(String data) {
		try {
			if (data != null && data.length() != 0) {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(data.getBytes(StandardCharsets.UTF_8));
				byte[] digest = md5.digest();
				return toHex(digest);
			} else {
				return null;
			}
		} catch (Throwable throwable) {
			return null;
		}
	}

	public static String toHex(byte[] data) {
		if (data == null) {
			throw new NullPointerException("bytes is null");
		} else {
			return toHex(data, 0, data.length);
		}
	}

	/**
	 * Encodes len bytes starting at offset; a range that runs past the array end throws
	 * IndexOutOfBoundsException. Example: byte 0xAB becomes "ab".
	 */
	public static String toHex(byte[] data, int offset, int len) {
		if (data == null) {
			throw new NullPointerException("bytes is null");
		} else if (offset >= 0 && offset + len <= data.length) {
			int index = 0;
			char[] result = new char[len * 2];

			for (int i = 0; i < len; ++i) {
				byte b = data[i + offset];
				// Masking with 0xf0 before shifting keeps negative bytes from sign-extending into
				// an out-of-range index.
				result[index++] = HEX_DIGITS[(b & 0xf0) >> 4];
				result[index++] = HEX_DIGITS[b & 0x0f];
			}

			return new String(result, 0, len * 2);
		} else {
			throw new IndexOutOfBoundsException();
		}
	}
}
