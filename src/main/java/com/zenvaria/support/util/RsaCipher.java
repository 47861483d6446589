package com.zenvaria.support.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA/ECB/PKCS1Padding with a Base64 X.509 public key: encrypt text, or decrypt text that the
 * holder of the private key encrypted. Input longer than one block is handled block by block.
 */
final class RsaCipher {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private RsaCipher() {
    }

    private static PublicKey publicKey(String base64Key) throws Exception {
        byte[] encoded = Base64.decode(base64Key, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /** Encrypts the UTF-8 text; the result is Base64 (no line breaks). */
    static String encrypt(String base64Key, String text) throws Exception {
        PublicKey key = publicKey(base64Key);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        int block = keyBytes(key) - 11;
        byte[] out = run(cipher, text.getBytes(StandardCharsets.UTF_8), block);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Decrypts Base64 cipher text made with the matching private key; the result is UTF-8 text. */
    static String decrypt(String base64Key, String base64Cipher) throws Exception {
        PublicKey key = publicKey(base64Key);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] out = run(cipher, Base64.decode(base64Cipher, Base64.DEFAULT), keyBytes(key));
        return new String(out, StandardCharsets.UTF_8);
    }

    private static int keyBytes(PublicKey key) {
        return (((java.security.interfaces.RSAKey) key).getModulus().bitLength() + 7) / 8;
    }

    private static byte[] run(Cipher cipher, byte[] input, int block) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < input.length; offset += block) {
            out.write(cipher.doFinal(input, offset, Math.min(block, input.length - offset)));
        }
        return out.toByteArray();
    }
}
