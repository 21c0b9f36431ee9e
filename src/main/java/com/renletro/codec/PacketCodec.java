/*
 * Builds and unpacks frames for one channel. The setter methods store session bytes and byte
 * strings in static fields, and encryptFrame copies them into every control frame it builds
 * afterwards. Both frame methods use the same layout: head, length, payload, tail, with the length
 * two more than the payload size. The setters must run before a mode 1 frame is built, and all
 * callers in the process share this static state.
 */
package com.renletro.codec;

/**
 * Framing of the unicom_china channel, as SocketConnection.readFrame reads it: a head byte, a
 * 2-byte little-endian length that counts itself and the payload, the payload, a tail byte.
 * Mode 1 is a control frame that carries the session values set below, mode 2 a data frame that
 * carries one packet.
 */
public class PacketCodec {
    static final byte HEAD_CONTROL = 0x01;
    static final byte HEAD_DATA = 0x02;
    static final byte TAIL = 0x03;

    /**
     * Session values for control frames; each stays 0 until its setter runs.
     */
    private static byte cardType;
    private static byte channel;
    private static byte openFlag;
    private static byte skipFlag;
    private static byte resetFlag;
    private static byte[] deviceSn = new byte[0];
    private static byte[] readerSn = new byte[0];
    private static byte[] signature = new byte[0];

    public static void drainByteAlt(byte value) {
        cardType = value;
    }

    public static void drainByte(byte value) {
        channel = value;
    }

    public static void closeByte(byte value) {
        openFlag = value;
    }

    public static void skipByte(byte value) {
        skipFlag = value;
    }

    public static void resetByte(byte value) {
        resetFlag = value;
    }

    public static void drainBytes(byte[] value) {
        // null is stored as an empty array, so encryptFrame can always read the length, and the
        // field is then written as a single 0 length byte.
        deviceSn = value == null ? new byte[0] : value;
    }

    public static void skipBytes(byte[] value) {
        readerSn = value == null ? new byte[0] : value;
    }

    public static void closeBytes(byte[] value) {
        signature = value == null ? new byte[0] : value;
    }

    /**
     * Frames the first inLen bytes of in into out and sets outLen[0]; returns 0, or -1 when the
     * mode is unknown or out is too small.
     */
    public static int encryptFrame(byte[] in, short inLen, byte[] out, short[] outLen, int mode) {
        byte[] payload;
        if (mode == 1) {
            // The fields are written in this order: device serial, reader serial, signature.
            byte[][] fields = {deviceSn, readerSn, signature};
            // Control payload size is 5 head bytes, then one length byte plus the data for each
            // field, then the input. With three empty fields and inLen 10 this is 5 + 3 + 10 = 18.
            int size = 5 + inLen;
            for (byte[] field : fields) {
                size += 1 + field.length;
            }
            payload = new byte[size];
            byte[] head = {cardType, channel, openFlag, skipFlag, resetFlag};
            System.arraycopy(head, 0, payload, 0, head.length);
            int off = head.length;
            for (byte[] field : fields) {
                // Each field is prefixed by its length in a single byte.
                payload[off++] = (byte) field.length;
                System.arraycopy(field, 0, payload, off, field.length);
                off += field.length;
            }
            // The caller's data follows the fields and fills the rest of the payload.
            System.arraycopy(in, 0, payload, off, inLen);
        } else if (mode == 2) {
            payload = new byte[inLen];
            System.arraycopy(in, 0, payload, 0, inLen);
        } else {
            return -1;
        }
        // The frame adds a head byte, two length bytes and a tail, so an 18-byte payload gives 22.
        int total = payload.length + 4;
        if (total > out.length) {
            return -1;
        }
        out[0] = mode == 1 ? HEAD_CONTROL : HEAD_DATA;
        // For an 18-byte payload the length is 20, written low byte first: out[1] = 20 and out[2]
        // = 0.
        out[1] = (byte) (payload.length + 2);
        out[2] = (byte) ((payload.length + 2) >> 8);
        System.arraycopy(payload, 0, out, 3, payload.length);
        // The tail goes in the last byte of the frame, right after the payload.
        out[total - 1] = TAIL;
        outLen[0] = (short) total;
        return 0;
    }

    /**
     * Copies the payload of a data frame into out and sets outLen[0]; returns 0, or -1 (outLen[0]
     * 0) when in is not a whole data frame or the payload does not fit.
     */
    public static int decryptFrame(byte[] in, short inLen, byte[] out, short[] outLen, int mode) {
        outLen[0] = 0;
        // Only data frames are decoded. A frame shorter than 4 bytes, or without the data head or
        // the tail, is rejected with outLen still 0.
        if (mode != 2 || inLen < 4 || in[0] != HEAD_DATA || in[inLen - 1] != TAIL) {
            return -1;
        }
        // The length is read low byte first, the reverse of how encryptFrame writes it.
        int len = (in[1] & 0xFF) + ((in[2] & 0xFF) << 8);
        // The length field must match the frame exactly: a 22-byte frame carries length 20 and
        // yields 18 payload bytes.
        if (len + 2 != inLen || len - 2 > out.length) {
            return -1;
        }
        System.arraycopy(in, 3, out, 0, len - 2);
        outLen[0] = (short) (len - 2);
        return 0;
    }
}
