package com.obrolix.magazinecentral.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * This class is for Encrypt/Decrypt strings
 *
 */
public class EncryptDecryptStringWithDES {
	public String KEY = "YOUR_KEY";
	public int KEY_LENGTH = 8;
	public String CHARSET_NAME = "UTF-8";
	public String ALGORITHM_NAME = "DES/CBC/PKCS5Padding";
	SecretKey secretKey = null;
	IvParameterSpec iv = null;
	public EncryptDecryptStringWithDES() {				
		try {
			byte[] byteKeyArray = trimString(KEY).getBytes(CHARSET_NAME);
			byte[] hashKey = getHashKey(byteKeyArray, KEY_LENGTH);
			DESKeySpec dks = new DESKeySpec(hashKey);
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");			
			secretKey = skf.generateSecret(dks);
			iv = new IvParameterSpec(hashKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * This method is to get encrypted string.
	 * @param input
	 * @return encrtpted string
	 */
	public String getEncryptedString(String input) {
		String encryptedString = null;
		try {
			String encryptedUnencoded = encrypt(input.getBytes(CHARSET_NAME), secretKey, iv);
			encryptedString = encryptedUnencoded.replace('=', ',')
					.replace('/', '_').replace('+', '-');
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptedString;
	}
	/**
	 * This method is for decrypted string.
	 * @param input
	 * @return decrypted string
	 */
	public String getDecryptedString(String input) {
		String decryptedString = null;
		try {
			decryptedString = decrypt(input, secretKey, iv);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decryptedString;
	}
	/**
	 * This method is to get encrypted string.
	 * @param raw
	 * @param secretKey
	 * @param iv
	 * @return Base64 encoded encrypted string
	 * @throws Exception
	 */
	public String encrypt(byte[] raw, SecretKey secretKey, IvParameterSpec iv)
			throws Exception {
		String encrypted = null;
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM_NAME);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
			byte[] byteCipherText = cipher.doFinal(raw);
			encrypted = android.util.Base64.encodeToString(byteCipherText,
					android.util.Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encrypted;
	}
	/**
	 * This method is decrypt string from input.
	 * @param encrypted
	 * @param secretKey
	 * @param iv
	 * @return decrypted String
	 * @throws Exception
	 */
	public String decrypt(String encrypted, SecretKey secretKey,
			IvParameterSpec iv) throws Exception {
		String decrypted = null;
		try {
			byte[] cipherBytes = android.util.Base64.decode(encrypted,
					android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(ALGORITHM_NAME);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
			byte[] plane = cipher.doFinal(cipherBytes);
			decrypted = new String(plane, CHARSET_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decrypted;
	}
	public String trimString(String input) {
		String returnString = input;
		if (input.length() >= KEY_LENGTH) {
			returnString = returnString.substring(0, KEY_LENGTH);
		}
		return returnString;
	}
	/**
	 * This method is to get hash key.
	 * @param key
	 * @param keyLength
	 * @return hashed key
	 */
	public byte[] getHashKey(byte[] key, int keyLength) {
		byte[] keyFinal = new byte[keyLength];
		try {
			byte[] hash = DigestUtils.sha1(key);
			byte[] h = new byte[hash.length];
			for (int i = 0; i < hash.length; i++) {
				if (hash[i] < 0) {
					hash[i] &= 0xFF;
				}
				h[i] = hash[i];
			}
			System.arraycopy(h, 0, keyFinal, 0, keyLength);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return keyFinal;
	}
}
