/*
 * Encrypts and decrypts text with a Cipher built fresh for each call from a CipherOption. The
 * public String methods decode the hex key and delegate to protected byte-array methods, which
 * always treat the key as AES and always pass an IV.
 */
package net.zalvovan.util.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <pre>
 * 키와 IV는 hex 문자열로 받으며, 암호문도 hex 문자열로 주고받는다.
 * </pre>
 * 
 */
public class SimpleCrypto {
	public static String decrypt(String seed, CipherOption copt) throws Exception {
		// The plaintext is rebuilt with the platform default charset, matching seed.getBytes() in
		// encrypt, so a round trip needs the same default charset on both sides.
		return new String(decrypt(CryptoUtil.hex2Bytes(copt.getKey()), CryptoUtil.hex2Bytes(seed), copt));
	}
	
	protected static byte[] decrypt(byte[] key, byte[] seed, CipherOption copt) throws Exception {
		// The decoded key must be 16, 24 or 32 bytes for AES.
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance(copt.getAlgorithm());
		
		byte[] iv = CryptoUtil.hex2Bytes(copt.getIV());
		
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
		return cipher.doFinal(seed);
	}
	
	public static String encrypt(String seed, CipherOption copt) throws Exception {
		return CryptoUtil.bytes2Hex(encrypt(CryptoUtil.hex2Bytes(copt.getKey()), seed.getBytes(), copt));
	}
	
	protected static byte[] encrypt(byte[] key, byte[] seed, CipherOption copt) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance(copt.getAlgorithm());
		
		byte[] iv = CryptoUtil.hex2Bytes(copt.getIV());
		
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
		return cipher.doFinal(seed);
	}
}
