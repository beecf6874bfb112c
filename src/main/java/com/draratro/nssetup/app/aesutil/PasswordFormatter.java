package com.draratro.nssetup.app.aesutil;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the access key for X_SetDeviceInfo: AES with the key shared with the speaker, as Base64 text.
 */
public class PasswordFormatter {

	private static final byte[] AES_KEY = {
		0x5c, 0x15, 0x20, 0x1A, 0x4A, 0x1B, 0x3A, 0x34, 0x4a, 0x42, 0x3F, 0x18, 0x0f, 0x0B, 0x7D, 0x7C,
	};

	/**
	 * Encrypts the key's UTF-8 bytes with the 16-byte AES_KEY. PKCS5 padding rounds the output up
	 * to whole 16-byte blocks, so an 8-character key gives 16 bytes, which is 24 Base64
	 * characters.
	 */
	public static String format(String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
			byte[] encrypted = cipher.doFinal(key.getBytes(Charset.forName("UTF-8")));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// Checked cipher failures become unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}
}
