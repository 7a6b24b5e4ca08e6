/*
 * Immutable bundle of transformation name, hex key and hex IV that SimpleCrypto reads on every
 * call.
 */
package net.zalvovan.util.crypto;

public class CipherOption {
	private String algorithm;
	private String key;
	private String iv; // hex string
	
	/**
	 * Copying each argument with new String throws NullPointerException if any argument is null.
	 */
	public CipherOption(String algorithm, String key, String iv) {
		this.algorithm = new String(algorithm);
		this.key = new String(key);
		this.iv = new String(iv);
	}
	
	public String getAlgorithm() { return this.algorithm; }
	public String getIV() { return this.iv; }
	public String getKey() { return this.key; }
}
