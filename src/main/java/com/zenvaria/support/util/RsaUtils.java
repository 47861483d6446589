/*
 * Wraps RsaCipher with fixed key material. encryptWithPublicKey and decryptWithPublicKey each pass
 * their own embedded Base64 key string, and decryptWithStoredKey uses the string returned by
 * AptUtils.getString1(). Each method hands the text straight through and propagates any exception
 * the cipher throws.
 */
package com.zenvaria.support.util;

/**
 * RSA
 *
 */
public class RsaUtils {
    public static final String TAG = "DataUtils";
    private static final String PAIR_KEY_HINT = "your  first pair public key";

    public static String encryptWithPublicKey(String text) throws Exception {
        String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCqMcoauF9DCbiPHkCMwR7Tf7zW1Ol6Bv6To7KtOjZDW9MJGW4hPr5Urrp1msr2QidMFTUF1WKU+bKPo6OoSInT5DqJxtXHsRUwojkvU3Hle4whRLjKwZvt+uxM3S8eoDMWaLyTIx5DRbOKV36YJ7ExeBEchPDpcFrL1i5TZBc6fQIDAQAB";
        return RsaCipher.encrypt(publicKey, text);
    }

    /**
     * The key is fetched on every call and is not cached here.
     */
    public static String decryptWithStoredKey(String text) throws Exception {
        return RsaCipher.decrypt(AptUtils.getString1(), text);
    }

    public static String decryptWithPublicKey(String text) throws Exception {
        String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDSx6hUq9SULJsWvMjZxIUs1fddHagE+/B2dVONB6euoeDAFR4d/y2PFSOr1wHQwfaR8vNWJwI93A/cUGxXujKvhdLasLoWPqUjv2QFoxkvJPbh9zwF6nruwWt1zO++mNXJ7JeMJ+KLR64Wk6xV0ixW9ThYPoXpBBKqvy14lnycVwIDAQAB";

        return RsaCipher.decrypt(publicKey, text);
    }
}
