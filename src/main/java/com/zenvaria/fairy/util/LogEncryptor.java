/*
 * Encrypts export payloads with a hybrid scheme: fresh random AES and HMAC keys are wrapped with a
 * built-in RSA public key, the payload is AES-CBC encrypted, and an HMAC-SHA256 tag covers
 * everything written before it. compressAndEncrypt gzips UTF-8 text and hands the bytes to
 * encrypt. getPublicKey parses the embedded key on first use and reuses it afterwards.
 */
package com.zenvaria.fairy.util;

import android.util.Base64;

import com.zenvaria.support.util.DiagLog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 诊断日志加密（RSA-OAEP 包装 AES-256 + HMAC-SHA256 完整性校验）。
 * <p>
 * 随机生成 AES-256 与 HMAC 密钥，用 RSA-OAEP 加密这组密钥，再用 AES 密钥
 * AES-CBC 加密内容并计算 HMAC-SHA256（Encrypt-then-MAC）。
 * v1 格式为
 * <pre>
 *   "QTL1" (4B 魔数) | VERSION (1B) | wrapLen (2B BE)
 *   | RSA-OAEP(AESkey||HmacKey) | IV(16B) | AES-CBC密文 | HMAC-SHA256(32B)
 * </pre>
 */
public final class LogEncryptor {

    /**
     * 协议版本：1 = AES-256 + HMAC-SHA256。
     */
    public static final int VERSION = 1;

    private static final byte[] MAGIC = {'Q', 'T', 'L', '1'};

    /**
     * A receiver must unwrap with the same OAEP parameters, SHA-1 with MGF1, or the key material
     * will not decode.
     */
    private static final String RSA_TRANSFORM = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    private static final String AES_TRANSFORM = "AES/CBC/PKCS5Padding";

    /**
     * RSA 公钥（X.509 SubjectPublicKeyInfo，Base64）。
     */
    private static final String PUBLIC_KEY_BASE64 = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAxv2jDRQBGUugLctlzcZxuqPDSN+RZPvO5leEnQB8o8llFyv3YtyWSZUKCMQEOnf74ViESLKPS99Xrr9BxugoktmJEtmslqR3y4S0FA0K9pHfU2S2IHrBTd8U7iRmabxS8vsdaEjr3vOBvkS3lBj1n4viPiTYrn9gjq7UxAZHTHGg2MRjoq1F/ZV9mTPHzM+Ss8MWxBbo6OViQyip4apCoQTiwtHILZ7CNVka9vEWi/dAafRTUGRebmkASCZu78ffr3RJdDoDLnwZ9vwO5vl4DoQ7zP3vKb0tdkaVRBMiU/yUXd3er2lcYBspaf6MRExdV6/l+OoKMfTzuRfdKXTHLAqAby4VfamZfonRCU0OC0l3d47UmzNm7ut5ClbG+Y7qdqN9Tn3+TUG5s3Kqd5OB3IlTCW8hyDXl9zDWqd6FIWZTt/5/ml/v0pixLrLNfv3aWVeQa4yUIrO54kVtTK95zaqK0Qa2z7BQbls5IS8IZmZjCU3zljDTo5Afvkn6h/JJAgMBAAE=";

    /**
     * Volatile so other threads see a fully built key; concurrent first calls at most parse the
     * key twice.
     */
    private static volatile PublicKey cachedPublicKey;

    private LogEncryptor() {
    }

    /**
     * 对明文载荷加密。
     */
    public static byte[] encrypt(byte[] plain) throws Exception {
        SecureRandom random = new SecureRandom();
        // All 64 key bytes go through one RSA operation, so the wrapped length equals the modulus
        // size in bytes, which the header records.
        byte[] keys = new byte[64];
        random.nextBytes(keys);                       // 前 32B AES 密钥，后 32B HMAC 密钥
        byte[] iv = new byte[16];
        random.nextBytes(iv);

        // 1) RSA-OAEP 包装密钥材料
        Cipher rsa = Cipher.getInstance(RSA_TRANSFORM);
        rsa.init(Cipher.ENCRYPT_MODE, getPublicKey());
        byte[] wrapped = rsa.doFinal(keys);

        // 2) AES-256-CBC 加密载荷
        Cipher aes = Cipher.getInstance(AES_TRANSFORM);
        // Bytes 0 to 31 form the AES-256 key; PKCS5 pads to whole 16-byte blocks, e.g. a 100-byte
        // payload yields 112 bytes of ciphertext.
        aes.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(keys, 0, 32, "AES"),
                new IvParameterSpec(iv));
        byte[] ciphertext = aes.doFinal(plain);

        // 3) 头部 + 密文 拼接，HMAC-SHA256 覆盖其上（Encrypt-then-MAC）
        ByteArrayOutputStream out = new ByteArrayOutputStream(
                4 + 1 + 2 + wrapped.length + 16 + ciphertext.length + 32);
        out.write(MAGIC);
        // write(int) emits only the low byte, so VERSION must stay below 256.
        out.write(VERSION);
        // Big-endian 16-bit length; e.g. 256 is written as 0x01 0x00.
        out.write((wrapped.length >> 8) & 0xFF);
        out.write(wrapped.length & 0xFF);
        out.write(wrapped);
        out.write(iv);
        out.write(ciphertext);

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(keys, 32, 32, "HmacSHA256"));
        // The MAC input is every byte written so far, magic, header and IV included, and the
        // 32-byte tag is appended last.
        out.write(mac.doFinal(out.toByteArray()));

        return out.toByteArray();
    }

    /**
     * gzip 压缩后加密。任何异常返回 null。
     */
    public static byte[] compressAndEncrypt(String json) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            OutputStream gz = new GZIPOutputStream(bos);
            // Null text is compressed as an empty string; close() writes the gzip trailer, so the
            // buffer is read only afterwards.
            gz.write((json == null ? "" : json).getBytes("UTF-8"));
            gz.close();
            return encrypt(bos.toByteArray());
        } catch (Throwable e) {
            DiagLog.log("diag", "日志加密失败 " + DiagLog.describe(e));
            return null;
        }
    }

    private static PublicKey getPublicKey() throws Exception {
        PublicKey key = cachedPublicKey;
        if (key == null) {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            key = factory.generatePublic(new X509EncodedKeySpec(
                    Base64.decode(PUBLIC_KEY_BASE64, Base64.DEFAULT)));
            cachedPublicKey = key;
        }
        return key;
    }
}
