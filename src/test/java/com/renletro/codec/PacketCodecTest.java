/*
 * Checks that a packet framed by PacketCodec.encryptFrame in mode 2 is read back by
 * SocketConnection.readFrame with its type, subtype and body unchanged.
 */
package com.renletro.codec;

import static org.junit.Assert.*;

import com.renletro.protocol.Packet;
import com.renletro.reader.SocketConnection;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

public class PacketCodecTest {

    @Test
    public void dataFrameIsReadBackByReadFrame() throws Exception {
        byte[] raw = new Packet().setType((byte) 0xA5).setSubType((byte) 3)
                .setBody((byte) 0x10, (byte) 0x20, (byte) 0x30).toBytes();
        byte[] out = new byte[64];
        short[] outLen = new short[1];
        assertEquals(0, PacketCodec.encryptFrame(raw, (short) raw.length, out, outLen, 2));
        // Framing adds exactly four bytes to the raw packet; with mode 2, the body stays the same
        // length.
        assertEquals(raw.length + 4, outLen[0]);
        // readFrame fills the passed Packet from the stream; null is accepted as its third
        // argument here.
        Packet p = SocketConnection.readFrame(new Packet(),
                new DataInputStream(new ByteArrayInputStream(out, 0, outLen[0])), null);
        assertEquals((byte) 0xA5, p.getType());
        assertEquals(3, p.getSubType());
        assertArrayEquals(new byte[]{0x10, 0x20, 0x30}, p.getBody());
    }
}
