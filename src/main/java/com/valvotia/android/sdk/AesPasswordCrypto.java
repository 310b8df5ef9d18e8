/*
 * Encrypts a string with AES in CBC mode under a key derived from a password. encrypt is the entry
 * point: it draws a 20-byte random salt, then encryptWithSalt derives a 256-bit key by PBKDF2 with
 * HMAC-SHA1 over 1024 iterations, draws a fresh IV and joins ciphertext, IV and salt. All
 * randomness comes from one lazily created SecureRandom that every thread shares. Checked crypto
 * and encoding exceptions are rewrapped as SdkException, and a null plaintext yields null.
 */
package com.valvotia.android.sdk;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

abstract class AesPasswordCrypto {
    /**
     * Guards the lazy creation of secureRandom so that concurrent first callers all receive one
     * shared instance.
     */
    private static final Object randomLock = new Object();
    private static SecureRandom secureRandom;

    private static String base64Encode(final byte[] bytes) {
        // A decoder must accept unpadded Base64.
        return Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP);
    }
    
    private static SecretKey deriveKey(final char[] password, final byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The last PBEKeySpec argument is the key length in bits, so 256 gives a 32-byte key that
        // is rewrapped as an AES key; the same password and salt always give the same key.
        return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password, salt, 1024, 256)).getEncoded(), "AES");
    }
    
    private static SecureRandom getSecureRandom() {
        synchronized (AesPasswordCrypto.randomLock) {
            if (AesPasswordCrypto.secureRandom == null) {
                AesPasswordCrypto.secureRandom = new SecureRandom();
            }
            return AesPasswordCrypto.secureRandom;
        }
    }
    
    private static byte[] randomBytes(final int n) {
        final byte[] array = new byte[n];
        getSecureRandom().nextBytes(array);
        return array;
    }
    
    private static String encryptWithRandomSalt(final String plaintext, final char[] password) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Each call draws a new salt, so encrypting the same text twice with one password uses
        // different keys; the salt is carried in the result so the key can be derived again.
        return encryptWithSalt(plaintext, password, randomBytes(20));
    }
    
    // Result is "ciphertext]iv]salt", each part Base64 without padding or line wraps.
    private static String encryptWithSalt(final String plaintext, final char[] password, final byte[] salt) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (plaintext == null) {
            return null;
        }
        // A null or empty salt is refused before any key derivation; this unchecked exception is
        // not rewrapped by encrypt.
        if (salt == null || salt.length == 0) {
            throw new IllegalArgumentException("salt is null or empty");
        }
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // AES has a 16-byte block, so the IV is 16 fresh random bytes on every call.
        final byte[] iv = randomBytes(cipher.getBlockSize());
        final IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), ivParameterSpec);
        // The text is encoded as UTF-8 before encryption, and PKCS5 padding rounds up to the next
        // whole block: 5 bytes become 16, and 16 bytes become 32.
        return String.format("%s%s%s%s%s", base64Encode(cipher.doFinal(plaintext.getBytes("UTF-8"))), "]", base64Encode(iv), "]", base64Encode(salt));
    }
    
    static String encrypt(final String plaintext, final char[] password) throws SdkException {
        try {
            return encryptWithRandomSalt(plaintext, password);
        }
        catch (InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException ex) {
            // Keeps the cause and its message so callers see the underlying failure.
            throw new SdkException(ex.getMessage(), ex);
        }
    }
}
