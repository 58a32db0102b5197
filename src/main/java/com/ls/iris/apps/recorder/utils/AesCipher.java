/*
 * Encrypts byte arrays with AES under a key derived from a passphrase and returns the result as
 * Base64 text bytes; decrypt reverses both steps. Both methods derive the same 16-byte key from
 * the SHA-1 digest of the string, so data decrypts only with the same passphrase string.
 * Encryption failures surface as RuntimeException, while decryption failures return null.
 */
package com.ls.iris.apps.recorder.utils;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

    private static byte[] deriveKey(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // SHA-1 yields 20 bytes and copyOf keeps the first 16, giving an AES-128 key; the
            // string's bytes come from the platform default charset.
            return Arrays.copyOf(digest.digest(key.getBytes()), 16);
        } catch(NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressLint("TrulyRandom")
    public static byte[] encrypt(String key, byte[] data) {
        SecretKeySpec aesKey = new SecretKeySpec(deriveKey(key), "AES");
        try {
            // No IV is passed to init, so the provider's defaults for the bare "AES" name decide
            // mode and padding, and decrypt must use the same name to match.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            byte[] encrypted = cipher.doFinal(data);
            // Flag 0 is Base64.DEFAULT, which inserts line breaks; decode with the same flag
            // accepts them.
            return Base64.encode(encrypted, 0);
        } catch(NoSuchAlgorithmException | InvalidKeyException | IllegalBlockSizeException | NoSuchPaddingException | BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] decrypt(String key, byte[] data) {
        SecretKeySpec aesKey = new SecretKeySpec(deriveKey(key), "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, aesKey);
            // Malformed Base64 throws IllegalArgumentException, which is not among the caught
            // types, so it propagates instead of yielding null.
            byte[] converted = Base64.decode(data, 0);
            return cipher.doFinal(converted);
        } catch(NoSuchAlgorithmException | InvalidKeyException | IllegalBlockSizeException | NoSuchPaddingException | BadPaddingException e) {
            e.printStackTrace();
            return null;
        }
    }
}
