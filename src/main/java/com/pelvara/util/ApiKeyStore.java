/*
 * Stores an API key as a prefixed Base64 string of AES output and turns it back into the key,
 * using one 128-bit key that the static initializer builds once from a SHA-256 digest of a fixed
 * string. encrypt and resolve share that key and the prefix, so a value written by encrypt reads
 * back through resolve. isEncrypted lets callers tell that stored form apart from older plain
 * text.
 */
package com.pelvara.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 极简 API Key 混淆（避免明文落盘）。<b>非密码学安全</b>。
 *
 * 存盘格式：{@code enc:&lt;base64(aes(key, SECRET_KEY))&gt;}。
 * 读取时若无 {@code enc:} 前缀，视为历史明文原样返回。
 */
public final class ApiKeyStore {
    private static final String PREFIX = "enc:";
    private static final String SALT = "pelvara-key-2026";
    private static final byte[] SECRET_KEY;

    static {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(SALT.getBytes(StandardCharsets.UTF_8));
            // The SHA-256 digest is 32 bytes, and only its first 16 are kept, which makes the AES
            // key 128 bits.
            SECRET_KEY = Arrays.copyOf(d, 16);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private ApiKeyStore() {
    }

    /** 存盘值是否为混淆格式。 */
    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    /** 明文 → 存盘值（加密失败抛运行时异常，避免静默落明文）。 */
    public static String encrypt(String plain) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SECRET_KEY, "AES"));
            // A null plain throws NullPointerException here, and the catch below rethrows it as
            // IllegalStateException.
            byte[] out = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return PREFIX + Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException("Pelvara: 加密 API Key 失败", e);
        }
    }

    /** 存盘值 → 明文；解密失败返回空（而非抛出，让上层回退到"无 Key"）。 */
    public static String resolve(String stored) {
        if (stored == null || stored.isBlank()) {
            return "";
        }
        if (!isEncrypted(stored)) {
            return stored;                     // 历史明文兼容
        }
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SECRET_KEY, "AES"));
            // Bad Base64 after the prefix and a padding error from ciphertext made with another
            // key both reach the catch and yield an empty string.
            byte[] raw = Base64.getDecoder().decode(stored.substring(PREFIX.length()));
            return new String(c.doFinal(raw), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
