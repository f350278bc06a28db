package com.zalnetec.metro.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES encoding of the text fields exchanged with the server: DES/CBC/PKCS5Padding over the UTF-8
 * bytes, Base64 text on the wire. The first 8 bytes of the key are the DES key and also the IV, so
 * a key shorter than 8 bytes is an InvalidKeyException.
 */
public class DESUtil {

	private static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encryptDES(String encryptString, String encryptKey)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, encryptKey);
		byte[] encrypted = cipher.doFinal(encryptString.getBytes(UTF8));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	/**
	 * Text that is not Base64 is reported as a BadPaddingException, like any other text that does
	 * not decrypt with this key.
	 */
	public static String decryptDES(String decryptString, String decryptKey)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		byte[] data;
		try {
			data = Base64.decode(decryptString, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new BadPaddingException("not Base64: " + e.getMessage());
		}
		Cipher cipher = createCipher(Cipher.DECRYPT_MODE, decryptKey);
		return new String(cipher.doFinal(data), UTF8);
	}

	private static Cipher createCipher(int mode, String key)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException {
		byte[] keyBytes = new DESKeySpec(key.getBytes(UTF8)).getKey();
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(keyBytes, "DES"), new IvParameterSpec(keyBytes));
		return cipher;
	}
}
