/*
 * Decrypts raw binary AES data under the same SHA-1-derived 16-byte key as AesCipher and returns
 * null on any caught cipher failure.
 */
package com.ls.iris.apps.recorder.utils;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class LegacyAesCipher {

    private static byte[] deriveKey(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // Identical derivation to AesCipher.deriveKey, so one passphrase opens data in both
            // formats.
            return Arrays.copyOf(digest.digest(key.getBytes()), 16);
        } catch(NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /** Decrypts raw data that is not Base64-encoded. */
    @Deprecated
    public static byte[] decrypt(String key, byte[] data) {
        SecretKeySpec aesKey = new SecretKeySpec(deriveKey(key), "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, aesKey);
            // Any caught cipher exception is printed and turned into null, so callers must check
            // for null before using the result.
            return cipher.doFinal(data);
        } catch(NoSuchAlgorithmException | InvalidKeyException | IllegalBlockSizeException | NoSuchPaddingException | BadPaddingException e) {
            e.printStackTrace();
            return null;
        }
    }
}
