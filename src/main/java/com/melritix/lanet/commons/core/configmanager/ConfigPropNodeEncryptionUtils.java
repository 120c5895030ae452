package com.melritix.lanet.commons.core.configmanager;

import com.melritix.commons.io.FileManagement;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords and other secrets kept in configuration nodes, so they are not stored as
 * plain text. Strings are encrypted with AES-GCM under a random key kept in the file "config.key"
 * of the application data directory, created on first use; a secret can therefore be decrypted
 * only with that installation's key file. An encrypted string is "enc1:" followed by the Base64 of
 * the nonce and the cipher text. Null stays null.
 */
public final class ConfigPropNodeEncryptionUtils {

    private static final String PREFIX = "enc1:";
    private static final String KEY_FILE_NAME = "config.key";
    private static final int KEY_LENGTH = 32;
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static byte[] key;

    private ConfigPropNodeEncryptionUtils() {
    }

    /**
     * @throws IllegalStateException if the key cannot be read or created, or encryption fails
     */
    public static String encryptString(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            final byte[] nonce = new byte[NONCE_LENGTH];
            RANDOM.nextBytes(nonce);
            final byte[] cipherText = makeCipher(Cipher.ENCRYPT_MODE, nonce).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            final byte[] encoded = new byte[NONCE_LENGTH + cipherText.length];
            System.arraycopy(nonce, 0, encoded, 0, NONCE_LENGTH);
            System.arraycopy(cipherText, 0, encoded, NONCE_LENGTH, cipherText.length);
            return PREFIX + Base64.getEncoder().encodeToString(encoded);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("unable to encrypt", e);
        }
    }

    /**
     * @throws IllegalArgumentException if the text is not a string encrypted by
     *                                  {@link #encryptString(String)} with this installation's key
     * @throws IllegalStateException    if the key cannot be read
     */
    public static String decryptString(String encryptedText) {
        if (encryptedText == null) {
            return null;
        }
        if (!encryptedText.startsWith(PREFIX)) {
            throw new IllegalArgumentException("not an encrypted string");
        }
        final byte[] encoded;
        try {
            encoded = Base64.getDecoder().decode(encryptedText.substring(PREFIX.length()));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("not an encrypted string", e);
        }
        if (encoded.length <= NONCE_LENGTH) {
            throw new IllegalArgumentException("not an encrypted string");
        }
        try {
            final byte[] nonce = Arrays.copyOf(encoded, NONCE_LENGTH);
            final byte[] plain = makeCipher(Cipher.DECRYPT_MODE, nonce).doFinal(encoded, NONCE_LENGTH, encoded.length - NONCE_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("unable to decrypt; the string was not encrypted with this installation's key", e);
        }
    }

    /**
     * Null in, null out; otherwise as {@link #encryptString(String)}.
     */
    public static String encryptStringOrNull(String plainText) {
        return plainText == null ? null : encryptString(plainText);
    }

    /**
     * Null in, null out; otherwise as {@link #decryptString(String)}.
     */
    public static String decryptStringOrNull(String encryptedText) {
        return encryptedText == null ? null : decryptString(encryptedText);
    }

    private static Cipher makeCipher(int mode, byte[] nonce) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(getKey(), "AES"), new GCMParameterSpec(TAG_LENGTH_BITS, nonce));
        return cipher;
    }

    private static synchronized byte[] getKey() {
        if (key == null) {
            final File keyFile = new File(FileManagement.getAppDataDir(), KEY_FILE_NAME);
            try {
                if (!keyFile.exists()) {
                    final byte[] newKey = new byte[KEY_LENGTH];
                    RANDOM.nextBytes(newKey);
                    try {
                        Files.write(keyFile.toPath(), newKey, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                        keyFile.setReadable(false, false);
                        keyFile.setReadable(true, true);
                        keyFile.setWritable(false, false);
                        keyFile.setWritable(true, true);
                    } catch (FileAlreadyExistsException e) {
                        // Created meanwhile by another process; that key is read below.
                    }
                }
                final byte[] keyBytes = Files.readAllBytes(keyFile.toPath());
                if (keyBytes.length != KEY_LENGTH) {
                    throw new IllegalStateException("invalid key file " + keyFile);
                }
                key = keyBytes;
            } catch (IOException e) {
                throw new IllegalStateException("unable to read or create key file " + keyFile, e);
            }
        }
        return key;
    }
}
