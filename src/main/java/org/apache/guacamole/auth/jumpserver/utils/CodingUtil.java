/*
 * Text helpers that always convert with UTF-8: Base64 encoding and decoding, and an MD5 digest
 * written as lowercase hex.
 */
package org.apache.guacamole.auth.jumpserver.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * 编码工具, 文本均按 UTF-8 处理
 */
public class CodingUtil {

    public static String base64Encoding(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String base64Decoding(String base64) {
        // Throws IllegalArgumentException for input that is not valid Base64.
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    /**
     * 小写十六进制的 MD5
     */
    public static String md5(String text) throws NoSuchAlgorithmException {
        // Every Java platform must support MD5, so the declared exception is not expected in
        // practice.
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte b : digest) {
            // %02x pads each byte to two digits and formats a negative byte as its unsigned value,
            // for example -1 as ff, so the result is always 32 characters.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
