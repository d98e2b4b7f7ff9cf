package com.elbelor.sdk.system;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The digests and ciphers of the protocol: device and session ids are Base64(SHA-256(text)); the
 * advertising id (ifa) travels AES-128 encrypted with the app's secret key, as Base64.
 */
public final class Encryptor {
    private static final int AES_128_KEY_LENGTH = 16;

    private Encryptor() {}

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] Sha256DataFromString(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(utf8(text));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String Base64StringFromHexData(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * AES-128-CBC (PKCS#5 padding) of plain under key: the key's UTF-8 bytes, cut or zero-padded to
     * 16, serve as key and IV, so the same text always gives the same ciphertext. Null when plain or
     * key is null.
     */
    public static String Aes128FromString(String plain, String key) {
        if (plain == null || key == null) {
            return null;
        }
        byte[] keyBytes = new byte[AES_128_KEY_LENGTH];
        byte[] raw = utf8(key);
        System.arraycopy(raw, 0, keyBytes, 0, Math.min(raw.length, AES_128_KEY_LENGTH));
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
            return Base64.encodeToString(cipher.doFinal(utf8(plain)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
