/*
 * Checks the packet frame format two ways: directly through Packet.toBytes and parse, and over a
 * stream through Connection.writePacket and readPacket. sendAndReceive writes a packet into an
 * in-memory buffer and reads it back through a second stream over the same bytes, so each test
 * sees what a peer would decode. The tests cover the byte layout, the choice between Packet and
 * JsonPacket by type byte, and the rejection of a length field below two by both readers.
 */
package com.renletro.protocol;

import static org.junit.Assert.*;

import com.renletro.connection.Connection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class PacketFramingTest {

    /**
     * Writing and reading use separate streams over one byte array, so the only thing they share
     * is the encoded frame.
     */
    private static Packet sendAndReceive(Packet p) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        Connection.writePacket(Connection.wrap(null, out), p, out);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf.toByteArray()));
        return Connection.readPacket(null, in, Connection.wrap(in, out));
    }

    @Test
    public void parseReadsBackWhatToBytesWrote() throws IOException {
        byte[] frame = new Packet().setType((byte) 0x90).setSubType((byte) 0x01)
                .setBody((byte) 1, (byte) 2, (byte) 3).setChecksum((byte) 0x7E).toBytes();
        // The frame is two sync bytes, then a length of 5 stored low byte first, then type,
        // subtype, the three body bytes and the checksum. The 5 counts type, subtype and body (1 +
        // 1 + 3), not the checksum.
        assertArrayEquals(new byte[]{0x55, (byte) 0xAA, 5, 0, (byte) 0x90, 1, 1, 2, 3, 0x7E}, frame);
        Packet q = new Packet();
        q.parse(frame);
        assertEquals((byte) 0x90, q.getType());
        assertEquals(1, q.getSubType());
        assertArrayEquals(new byte[]{1, 2, 3}, q.getBody());
        // Re-encoding the parsed packet must give the identical frame, checksum byte included, so
        // parse keeps every field that toBytes writes.
        assertArrayEquals(frame, q.toBytes());
    }

    @Test
    public void knownTypeComesBackAsPlainPacket() throws IOException {
        Packet p = sendAndReceive(new Packet().setType((byte) 0x90).setSubType((byte) 2)
                .setBody((byte) 9, (byte) 8).setChecksum((byte) 0x11));
        // Type 0x90 must come back as the base class itself, not as a subclass.
        assertEquals(Packet.class, p.getClass());
        assertEquals((byte) 0x90, p.getType());
        assertEquals(2, p.getSubType());
        assertArrayEquals(new byte[]{9, 8}, p.getBody());
    }

    @Test
    public void jsonTypeComesBackAsJsonPacket() throws IOException {
        JsonPacket sent = new JsonPacket();
        // Type 0 is the type the reader turns into a JsonPacket. HEAD.CODE in the body becomes
        // getCode, and putBodyValue adds SN to BODY before sending, so both the original key and
        // the added key must survive the trip.
        sent.setType((byte) 0);
        sent.setBody("{\"HEAD\":{\"CODE\":5},\"BODY\":{\"ACCESS_ID\":\"x\"}}"
                .getBytes(StandardCharsets.UTF_8));
        sent.putBodyValue("SN", "abc");
        Packet p = sendAndReceive(sent);
        assertTrue(p instanceof JsonPacket);
        JsonPacket jp = (JsonPacket) p;
        assertEquals(Integer.valueOf(5), jp.getCode());
        assertEquals("x", jp.getBodyValue("ACCESS_ID"));
        assertEquals("abc", jp.getBodyValue("SN"));
    }

    @Test
    public void lengthBelowTwoIsRefused() {
        // The length field of 1 is less than the two bytes that type and subtype need. Both
        // readers must throw IOException even though enough bytes follow.
        byte[] frame = {0x55, (byte) 0xAA, 1, 0, (byte) 0x90, 0, 0, 0};
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        assertThrows(IOException.class, () -> Connection.readPacket(null, in, Connection.wrap(in, null)));
        assertThrows(IOException.class, () -> new Packet().parse(frame));
    }
}
