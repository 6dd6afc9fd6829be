package com.lorvelix.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * MD5 and HMAC helpers; hex results are lower case.
 */
public class DigestUtils {

    /**
     * MD5 of the UTF-8 bytes of text, as 32 hex digits.
     */
    public static String md5String(String text) {
        return toHex(md5().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * MD5 of a file's content, as 32 hex digits.
     */
    public static String md5sum(String filePath) throws IOException {
        return toHex(md5File(filePath));
    }

    /**
     * Raw MD5 bytes of a file's content, or null when the file cannot be read.
     */
    public static byte[] digestBytes(String filePath) {
        try {
            return md5File(filePath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * MAC of data under key (both UTF-8) with the named algorithm, e.g. "HmacSHA1".
     */
    public static byte[] getHmacSHA1(String algorithm, String data, String key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] md5File(String filePath) throws IOException {
        MessageDigest digest = md5();
        InputStream in = new FileInputStream(filePath);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            IOUtils.close(in);
        }
        return digest.digest();
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
