/*
 * Encrypts or decrypts data of any length with RSA. It cuts the data into blocks, runs each block
 * through one Cipher, and joins the outputs. The key string is Base64-decoded into a public or
 * private key, and the block size comes from the key's modulus.
 */
package com.welmenia.security;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA加解密，按块进行：密钥为Base64文本（公钥X.509，私钥PKCS#8），
 * 明文每块最多 模长-11 字节(PKCS#1)，密文每块为模长。
 */
public class CRSAsecure {

	private static final String ALGORITHM = "RSA/ECB/PKCS1Padding";

	/**
	 * 加密
	 * @param key 密钥
	 * @param bPublicKey true 公钥, false 私钥
	 */
	public byte[] encrypt(String key, boolean bPublicKey, byte[] data) throws Exception {
		Key k = getKey(key, bPublicKey);
		// For a 1024-bit key the block is 1024 / 8 - 11 = 117 bytes, so 300 bytes of input become
		// 3 blocks and 384 bytes of ciphertext.
		int block = ((RSAKey) k).getModulus().bitLength() / 8 - 11;
		return doFinal(Cipher.ENCRYPT_MODE, k, block, data);
	}

	/**
	 * 解密
	 * @param key 密钥
	 * @param bPublicKey true 公钥, false 私钥
	 */
	public byte[] decrypt(String key, boolean bPublicKey, byte[] data) throws Exception {
		Key k = getKey(key, bPublicKey);
		// Ciphertext is read in whole blocks of the modulus size, which is 128 bytes for a
		// 1024-bit key.
		int block = ((RSAKey) k).getModulus().bitLength() / 8;
		return doFinal(Cipher.DECRYPT_MODE, k, block, data);
	}

	private Key getKey(String key, boolean bPublicKey) throws Exception {
		byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		if (bPublicKey) {
			return factory.generatePublic(new X509EncodedKeySpec(keyBytes));
		}
		return factory.generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
	}

	private byte[] doFinal(int mode, Key k, int block, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, k);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Empty input returns an empty array, because the loop never runs.
		for (int pos = 0; pos < data.length; pos += block) {
			out.write(cipher.doFinal(data, pos, Math.min(block, data.length - pos)));
		}
		return out.toByteArray();
	}
}
