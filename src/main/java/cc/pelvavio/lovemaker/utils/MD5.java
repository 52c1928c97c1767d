/*
 * Computes the MD5 of a string or a file as lowercase hex. Both overloads feed a fresh
 * MessageDigest, the file one in 8 KB chunks, and then share hex, which pads every byte to two
 * digits.
 */
package cc.pelvavio.lovemaker.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * The 32 lowercase hex digits of the MD5 of the text's UTF-8 bytes.
	 */
	public static String getMD5(String text) {
		MessageDigest digest = digest();
		digest.update(text.getBytes(Charset.forName("UTF-8")));
		return hex(digest);
	}

	/**
	 * The same of a file's bytes.
	 */
	public static String getMD5(File file) throws IOException {
		MessageDigest digest = digest();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				digest.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return hex(digest);
	}

	private static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(MessageDigest digest) {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// b & 0xff turns a negative byte such as -1 into 255, so it prints "ff" rather than a
			// sign-extended value. %02x keeps 10 as "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
