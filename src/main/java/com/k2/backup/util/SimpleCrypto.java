package com.k2.backup.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Deterministic encryption of short texts: the same text and key always give the same result.
 */
public class SimpleCrypto {

    /**
     * Encrypts plain with AES under the SHA-256 hash of key and returns the result as hex.
     */
    public static String runEncryption(String plain, String key) {
        try {
            // SHA-256 yields 32 bytes, so AES always runs with a 256-bit key, whatever the length
            // of the key text.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            StringBuilder hex = new StringBuilder();
            // The output is padded up to whole 16-byte blocks. For example, 5 bytes of input give
            // 16 bytes, which is 32 hex characters; 16 bytes of input give 32 bytes.
            for (byte b : cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
