package com.zenvaria.fairy.ui.topic;

import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zenvaria.fairy.application.FairyApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 解开专题文件 (YYT1) 的解码器。
 *
 * 文件的格式是 YYT1 + IV(12字节) + 密文 + TAG(16字节)。
 * 算法是 AES-GCM，钥匙是 SHA-256("yunyou-topics-v1\0" + 本机签名的 SHA-256 摘要)
 * —— 所以签名不同的包解不开。
 */
final class TopicDecoder {

    /** 文件开头的魔数 YYT1，表明这是专题文件 */
    private static final byte[] MAGIC = {0x59, 0x59, 0x54, 0x31};
    /** GCM 模式的 nonce(12) 和认证标签(16) 都是固定长度 */
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 16;
    /** 解压后的最大限是 8MB */
    private static final int MAX_OUTPUT_SIZE = 8 * 1024 * 1024;

    private static volatile byte[] cachedKey;
    /** 当前线程指定使用的钥匙，不影响其他线程 */
    private static final ThreadLocal<byte[]> overrideKey = new ThreadLocal<byte[]>();
    private static volatile String lastError = "";

    private TopicDecoder() {
    }

    /**
     * 解开专题文件字节，返回的是解压后的原始 JSON 字节。
     * 任何环节出错都会返回 null，错误原因在 getLastError() 里。
     */
    static byte[] decodeTopicFile(byte[] data) {
        try {
            if (data == null || data.length < MAGIC.length + IV_LENGTH + TAG_LENGTH) {
                lastError = "文件太短";
                return null;
            }
            for (int i = 0; i < MAGIC.length; i++) {
                if (data[i] != MAGIC[i]) {
                    lastError = "不是 YYT1 文件";
                    return null;
                }
            }

            byte[] key = loadSignatureKey();
            if (key == null) return null;

            byte[] gzipped = decrypt(key, data);
            if (gzipped == null) return null;

            byte[] jsonBytes = gunzip(gzipped);
            if (jsonBytes == null) return null;

            // 基本格式校验 —— 解开后不是以 { 开头的 JSON 就当作失败
            int begin = 0;
            while (begin < jsonBytes.length) {
                byte current = jsonBytes[begin];
                if (current == ' ' || current == '\n' || current == '\r' || current == '\t') {
                    begin++;
                } else {
                    break;
                }
            }
            if (begin >= jsonBytes.length || jsonBytes[begin] != '{') {
                lastError = "解出来不是 JSON";
                return null;
            }

            return jsonBytes;
        } catch (Throwable t) {
            lastError = "出错 " + t.getClass().getSimpleName();
            return null;
        }
    }

    /** 解不开的时候，返回最近一次出错的原因 */
    static String getLastError() {
        return lastError;
    }

    /**
     * 用指定的钥匙解密，只对当前线程生效，完成后恢复原来的设置。
     */
    static byte[] decodeWithKey(byte[] key, byte[] data) {
        byte[] original = overrideKey.get();
        overrideKey.set(key);
        try {
            return decodeTopicFile(data);
        } finally {
            overrideKey.set(original);
        }
    }

    /** AES-GCM 解密 */
    private static byte[] decrypt(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    createIvSpec(data));
            return cipher.doFinal(data, MAGIC.length + IV_LENGTH,
                    data.length - MAGIC.length - IV_LENGTH);
        } catch (Throwable t) {
            lastError = "解密失败 " + t.getClass().getSimpleName()
                    + "（安卓 " + Build.VERSION.SDK_INT + "）";
            return null;
        }
    }

    /** API 19 以上用 GCMParameterSpec，以下只能用 IvParameterSpec 传 IV */
    private static AlgorithmParameterSpec createIvSpec(byte[] data) {
        if (Build.VERSION.SDK_INT >= 19) {
            return GcmSpecFactory.newGcmSpec(data, MAGIC.length, IV_LENGTH);
        }
        byte[] iv = new byte[IV_LENGTH];
        System.arraycopy(data, MAGIC.length, iv, 0, IV_LENGTH);
        return new IvParameterSpec(iv);
    }

    /** 用 GZIP 解压 */
    private static byte[] gunzip(byte[] data) {
        GZIPInputStream input = null;
        try {
            input = new GZIPInputStream(new ByteArrayInputStream(data));
            ByteArrayOutputStream output = new ByteArrayOutputStream(data.length * 4);
            byte[] buffer = new byte[16384];
            int count;
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
                if (output.size() > MAX_OUTPUT_SIZE) {
                    lastError = "解出来超过 8MB";
                    return null;
                }
            }
            return output.toByteArray();
        } catch (Throwable t) {
            lastError = "解压失败 " + t.getClass().getSimpleName();
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable ignored) {
                    // 关闭失败无关紧要
                }
            }
        }
    }

    /** 读取本机签名摘要并推导出解密钥匙，读好后缓存起来 */
    private static byte[] loadSignatureKey() {
        byte[] existing = overrideKey.get();
        if (existing == null) existing = cachedKey;
        if (existing != null) return existing;
        try {
            FairyApplication application = FairyApplication.instance;
            PackageInfo info = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                lastError = "读不到本机签名";
                return null;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(info.signatures[0].toByteArray());
            return cachedKey = deriveKey(hash);
        } catch (Throwable t) {
            lastError = "读本机签名出错 " + t.getClass().getSimpleName();
            return null;
        }
    }

    /**
     * 钥匙推导算法：SHA-256("yunyou-topics-v1\0" + 签名摘要)。
     */
    static byte[] deriveKey(byte[] signatureDigest) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update("yunyou-topics-v1\u0000".getBytes("UTF-8"));
        digest.update(signatureDigest);
        return digest.digest();
    }

    /** 单独用类包一层来处理 API 19 以上才有的 GCMParameterSpec */
    private static final class GcmSpecFactory {
        @TargetApi(19)
        static AlgorithmParameterSpec newGcmSpec(byte[] data, int offset, int length) {
            return new GCMParameterSpec(TAG_LENGTH * 8, data, offset, length);
        }
    }
}
