package com.zoho.ear.common.util;

import java.security.SecureRandom;

/**
 * Stand-in for the host's encryption-at-rest key generator (not the real host): random AES-256 key
 * and 16-byte IV.
 */
public class RandomGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] getAESKey() {
        return bytes(32);
    }

    public static byte[] getAESIV() {
        return bytes(16);
    }

    private static byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
