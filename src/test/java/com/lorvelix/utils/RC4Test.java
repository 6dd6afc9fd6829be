package com.lorvelix.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/** The courseware's html/*.rc4 files are read with the standard RC4 cipher: check it against known vectors. */
public class RC4Test {

    @Test
    public void decryptsKnownVectors() {
        assertEquals("Plaintext", decrypt("bbf316e8d940af0ad3", "Key"));
        assertEquals("Attack at dawn", decrypt("45a01f645fc35b383552544b9bf5", "Secret"));
    }

    private static String decrypt(String hex, String key) {
        byte[] data = new BigInteger(hex, 16).toByteArray();
        if (data.length > hex.length() / 2) {
            data = java.util.Arrays.copyOfRange(data, 1, data.length);
        }
        return new String(RC4.decryRC4(data, key), StandardCharsets.UTF_8);
    }
}
