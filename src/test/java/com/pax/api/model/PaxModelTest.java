/*
 * Checks that model structs serialise to fixed-size buffers and read back the same fields, and
 * that two ChannelException codes share one message.
 */
package com.pax.api.model;

import static org.junit.Assert.*;

import com.pax.api.ChannelException;

import org.junit.Test;

public class PaxModelTest {

    @Test
    public void apduSendRoundTrip() {
        APDU_SEND a = new APDU_SEND(new byte[]{0, (byte) 0xA4, 4, 0}, new byte[]{1, 2, 3}, (short) 3, (short) 256);
        byte[] buf = a.serialToBuffer();
        // The buffer is 520 bytes for only three data bytes, so its size is fixed. Byte 4, right
        // after the four command bytes, holds 3, matching Lc.
        assertEquals(520, buf.length);
        assertEquals(3, buf[4]);
        APDU_SEND b = new APDU_SEND();
        b.serialFromBuffer(buf);
        assertArrayEquals(a.Command, b.Command);
        assertArrayEquals(a.DataIn, b.DataIn);
        assertEquals(3, b.Lc);
        assertEquals(256, b.Le);
    }

    @Test
    public void fileInfoRoundTrip() {
        // Layout traced by this test: byte 0 fid, byte 1 attr, byte 2 type, name from byte 3, and
        // length in bytes 20 to 23, low byte first. Bytes 04 03 02 01 therefore read as
        // 0x01020304.
        byte[] buf = new byte[24];
        buf[0] = (byte) 0xFE;
        buf[1] = 1;
        buf[2] = 2;
        System.arraycopy("abc".getBytes(), 0, buf, 3, 3);
        buf[20] = 4;
        buf[21] = 3;
        buf[22] = 2;
        buf[23] = 1;
        FILE_INFO f = new FILE_INFO();
        f.serialFromBuffer(buf);
        // 0xFE reads back as 254, not -2, so fid is taken unsigned.
        assertEquals(254, f.fid);
        assertEquals(1, f.attr);
        assertEquals(2, f.type);
        assertEquals("abc", f.name);
        assertEquals(0x01020304, f.length);
        // The exact input bytes come back, so the unused name bytes are written as zeros.
        assertArrayEquals(buf, f.serialToBuffer());
    }

    @Test
    public void rsaPrivateKeyRoundTrip() {
        R_RSA_PRIVATE_KEY k = new R_RSA_PRIVATE_KEY(2048, new byte[]{1, 2}, new byte[]{1, 0, 1}, new byte[]{3},
                new byte[][]{{4}, {5}}, new byte[][]{{6}, {7}}, new byte[]{8});
        byte[] buf = k.serialToBuffer();
        // 1410 bytes even though every array holds only a byte or three, so the key layout is
        // fixed-size.
        assertEquals(1410, buf.length);
        R_RSA_PRIVATE_KEY r = new R_RSA_PRIVATE_KEY();
        r.serialFromBuffer(buf);
        assertEquals(2048, r.uiBitLen);
        assertArrayEquals(k.aucModulus, r.aucModulus);
        assertArrayEquals(k.aucPublicExponent, r.aucPublicExponent);
        assertArrayEquals(k.aucExponent, r.aucExponent);
        assertArrayEquals(k.aucPrime[1], r.aucPrime[1]);
        assertArrayEquals(k.aucPrimeExponent[0], r.aucPrimeExponent[0]);
        assertArrayEquals(k.aucPrimeExponent[1], r.aucPrimeExponent[1]);
        assertArrayEquals(k.aucCoefficient, r.aucCoefficient);
        assertArrayEquals(buf, r.serialToBuffer());
    }

    @Test
    public void pairedChannelCodesShareMessage() {
        // -255 and -1 map to the same message text while keeping their own errorCode.
        ChannelException e = new ChannelException(-255);
        assertEquals(-255, e.errorCode);
        assertEquals("Timeout of receiving buffer data.", e.getMessage());
        assertEquals(new ChannelException(-1).getMessage(), e.getMessage());
    }
}
