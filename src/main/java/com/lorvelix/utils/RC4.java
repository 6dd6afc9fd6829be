package com.lorvelix.utils;

import java.nio.charset.StandardCharsets;

/**
 * The RC4 stream cipher (the same transform encrypts and decrypts).
 */
public class RC4 {

    /**
     * The key is the UTF-8 bytes of the key string.
     */
    public static byte[] decryRC4(byte[] data, String keyText) {
        byte[] key = keyText.getBytes(StandardCharsets.UTF_8);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
