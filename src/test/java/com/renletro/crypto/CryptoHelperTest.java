/*
 * Checks CryptoHelper's block cipher with a 16-byte key: encrypt and decrypt give the data back, a
 * wrong key does not, and crypt handles only whole 16-byte blocks.
 */
package com.renletro.crypto;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

public class CryptoHelperTest {
    private final CryptoHelper helper = new CryptoHelper();
    private final byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void encryptThenDecryptGivesDataBack() {
        byte[] data = "id card reader".getBytes(StandardCharsets.US_ASCII);
        byte[] enc = helper.encrypt(data, key);
        // 14 bytes of input come out as one 16-byte block, so encrypt pads up to the block size.
        assertEquals(16, enc.length);
        assertArrayEquals(data, helper.decrypt(enc, key));
        byte[] wrong = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        assertFalse(Arrays.equals(data, helper.decrypt(enc, wrong)));
    }

    @Test
    public void cryptWorksOnWholeBlocks() {
        byte[] in = new byte[35];
        for (int i = 0; i < in.length; i++) {
            in[i] = (byte) i;
        }
        byte[] enc = new byte[35];
        // From 35 bytes, only the two whole 16-byte blocks are processed, and the last 3 are left
        // out; the final argument 1 encrypts and 0 decrypts.
        assertEquals(32, helper.crypt(in, in.length, key, enc, 1));
        assertFalse(Arrays.equals(Arrays.copyOf(in, 32), Arrays.copyOf(enc, 32)));
        byte[] dec = new byte[32];
        assertEquals(32, helper.crypt(enc, 32, key, dec, 0));
        assertArrayEquals(Arrays.copyOf(in, 32), dec);
    }
}
