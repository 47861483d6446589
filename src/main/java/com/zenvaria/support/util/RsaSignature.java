/*
 * Signs and verifies text with SHA1WithRSA through the standard Java security API, taking keys and
 * signatures as Base64 strings. Every exception (bad Base64, a malformed key, an unknown charset)
 * is printed and turned into null from sign or false from verify.
 */
package com.zenvaria.support.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA 签名与验签（SHA1WithRSA），密钥与签名均为 Base64 文本。
 */
public class RsaSignature {

	/**
	 * 签名算法
	 */
	public static final String SIGNATURE_ALGORITHM = "SHA1WithRSA";

	/**
	 * 签名：私钥为 Base64 编码的 PKCS8，失败返回 null。
	 */
	public static String sign(String content, String privateKey, String input_charset) {
		try {
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
			KeyFactory keyf = KeyFactory.getInstance("RSA");
			PrivateKey priKey = keyf.generatePrivate(priPKCS8);
			java.security.Signature signature = java.security.Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initSign(priKey);
			// The charset name decides which bytes are signed, so verify must be given the same
			// charset or a valid signature will not match.
			signature.update(content.getBytes(input_charset));
			byte[] signed = signature.sign();
			// NO_WRAP keeps the signature on one line; verify decodes it with DEFAULT, which
			// accepts that form.
			return Base64.encodeToString(signed, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 验签：公钥为 Base64 编码的 X509，失败返回 false。
	 */
	public static boolean verify(String content, String sign, String publicKey, String input_charset) {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			byte[] encodedKey = Base64.decode(publicKey, Base64.DEFAULT);
			PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
			java.security.Signature signature = java.security.Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initVerify(pubKey);
			signature.update(content.getBytes(input_charset));
			// A mismatch returns false; a malformed signature may throw instead, and the catch
			// turns that into false as well.
			boolean bverify = signature.verify(Base64.decode(sign, Base64.DEFAULT));

			return bverify;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
