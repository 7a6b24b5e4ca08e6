/*
 * The constructor runs the key schedule once into state. Every rc4 call works on a clone of it, so
 * one instance can be reused and the calls never affect one another's output.
 */
package net.zalvovan.util.crypto;

/**
 * The RC4 stream cipher. The key is the UTF-8 bytes of the key text (1 to 256 bytes). Each rc4 call
 * starts the key stream afresh, so the same call encrypts and decrypts.
 */
public class RC4 {
	private final byte[] state = new byte[256];

	public RC4(String key) throws Exception {
		byte[] keyBytes = key.getBytes("UTF-8");
		if (keyBytes.length < 1 || keyBytes.length > 256) {
			throw new IllegalArgumentException("key length must be 1 to 256 bytes : " + keyBytes.length);
		}
		// key scheduling
		for (int i = 0; i < 256; i++) {
			state[i] = (byte) i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			// Java bytes are signed, but adding them and masking with 0xff gives the same index as
			// unsigned arithmetic mod 256.
			j = (j + state[i] + keyBytes[i % keyBytes.length]) & 0xff;
			byte tmp = state[i];
			state[i] = state[j];
			state[j] = tmp;
		}
	}

	public byte[] rc4(byte[] data) {
		byte[] s = state.clone();
		byte[] out = new byte[data.length];
		int i = 0;
		int j = 0;
		for (int n = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			byte tmp = s[i];
			s[i] = s[j];
			s[j] = tmp;
			// The same masking yields the key-stream index. XOR with the data makes encryption and
			// decryption one operation.
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}
}
