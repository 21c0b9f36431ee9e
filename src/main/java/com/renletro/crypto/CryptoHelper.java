/*
 * Wraps the platform Cipher for AES in ECB mode. encrypt and decrypt add and strip PKCS5 padding
 * and turn any failure into null. crypt works without padding and reports failure as -1. All three
 * go through run, which builds a new Cipher on every call, so nothing is kept between calls.
 */
package com.renletro.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the key bytes as given: encrypt and decrypt pad (PKCS5), crypt works on whole 16-byte
 * blocks in place.
 */
public class CryptoHelper {

    /**
     * Only the first len bytes of data are processed. An AES key must be 16, 24 or 32 bytes, or
     * init throws.
     */
    private static byte[] run(String transformation, int mode, byte[] data, int len, byte[] key)
            throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data, 0, len);
    }

    /**
     * Null when the key or the data is unusable.
     */
    public byte[] encrypt(byte[] data, byte[] key) {
        try {
            // A null data array also fails here and gives null.
            return run("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, data, data.length, key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when the key is wrong or the data is not what encrypt gave.
     */
    public byte[] decrypt(byte[] data, byte[] key) {
        try {
            return run("AES/ECB/PKCS5Padding", Cipher.DECRYPT_MODE, data, data.length, key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first len bytes of in, cut to whole 16-byte blocks, are encrypted (mode 1) or decrypted
     * (mode 0) into out; returns the number of bytes written, or -1 on failure.
     */
    public int crypt(byte[] in, int len, byte[] key, byte[] out, int mode) {
        // Bytes past the last full block are ignored: len 37 gives 32, and len 15 gives 0.
        int wholeBlocksLen = len / 16 * 16;
        try {
            // Mode 1 encrypts and any other mode value decrypts.
            byte[] result = run("AES/ECB/NoPadding", mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    in, wholeBlocksLen, key);
            // out must hold at least wholeBlocksLen bytes; if it is too small, arraycopy throws
            // and the catch returns -1.
            System.arraycopy(result, 0, out, 0, result.length);
            return result.length;
        } catch (Exception e) {
            return -1;
        }
    }
}
