/*
 * Bundles a cipher type with its key and IV so callers can encrypt or decrypt a string in one
 * call. Both methods branch the same way. The RC4 type builds a new RC4 object from the key on
 * every call and moves ciphertext as hex text. The AES type builds a CipherOption with the fixed
 * CBC transformation and hands the string to SimpleCrypto. Failures and unmatched types give null
 * rather than an exception.
 */
package net.zalvovan;

import net.zalvovan.util.crypto.CipherOption;
import net.zalvovan.util.crypto.CryptoUtil;
import net.zalvovan.util.crypto.RC4;
import net.zalvovan.util.crypto.SimpleCrypto;

/**
 * 암복호화를 쉽게 하기 위한 클래스
 */
public class Cipher {

    private static final String AES_ALGORITHM = "AES/CBC/PKCS7Padding";

    private CipherType cipherType;
    private String secretKey;
    private String aesInitialVector;

    /**
     * Nothing is checked here. With a null cipherType, both encrypt and decrypt fall through every
     * branch and return null.
     */
    public Cipher(CipherType cipherType, String secretKey, String aesInitialVector) {
        this.cipherType = cipherType;
        this.secretKey = secretKey;
        this.aesInitialVector = aesInitialVector;
    }

    /**
     * Encryption이 완료된 String값을 복호화 한다.
     */
    public String decrypt(String text) {
        String result = null;

        // Expects the hex text that encrypt produces, decodes it to bytes, runs RC4 over them and
        // builds a String with the platform default charset.
        if (cipherType == CipherType.RC4_40) {
            RC4 rc4 = null;
            try {
                rc4 = new RC4(secretKey);
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }

            byte[] decryptedData = rc4.rc4(CryptoUtil.hex2Bytes(text));
            result = new String(decryptedData);
        } else if (cipherType == CipherType.AES_128_CBC) {
            CipherOption cipherOption = new CipherOption(AES_ALGORITHM,
                    secretKey, aesInitialVector);
            try {
                // Any exception from SimpleCrypto is printed and swallowed, leaving result null.
                result = SimpleCrypto.decrypt(text, cipherOption);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 평문 String값을 암호화 한다.
     */
    public String encrypt(String text) {
        String result = null;

        if (cipherType == CipherType.RC4_40) {
            RC4 rc4 = null;
            try {
                rc4 = new RC4(secretKey);
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }

            // Uses the platform default charset, matching the new String call in decrypt, so a
            // round trip holds only when both sides share that charset.
            byte[] encryptedData = rc4.rc4(text.getBytes());
            result = CryptoUtil.bytes2Hex(encryptedData);
        } else if (cipherType == CipherType.AES_128_CBC) {
            CipherOption cipherOption = new CipherOption(AES_ALGORITHM,
                    secretKey, aesInitialVector);
            try {
                result = SimpleCrypto.encrypt(text, cipherOption);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * AES type에서 사용될 IV값을 return 합니다.
     */
    public String getAESInitialVector() {
        return aesInitialVector;
    }

    /**
     * 암호 타입을 리턴합니다.
     *
     * @return CipherType
     */
    public CipherType getCipherType() {
        return cipherType;
    }

    /**
     * SecretKey 값을 return 합니다.
     *
     * @return String
     */
    public String getSecretKey() {
        return secretKey;
    }

    /**
     * 이 클래스의 String값을 return 합니다.
     */
    @Override
    public String toString() {
        return "Cipher" + "{" +
                "CipherType=" + ((cipherType != null) ? cipherType.getValue() : "null") +
                ", SecretKey=" + secretKey +
                ", AESInitialVector=" + aesInitialVector +
                '}';
    }
}
