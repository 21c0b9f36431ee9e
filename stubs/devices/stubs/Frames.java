/*
 * The packet framing that the readers and the decoding server speak (stand-in side): 55 AA, a
 * 2-byte little-endian length of type, subtype and body, type, subtype, body, checksum.
 */
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class Frames {
    private Frames() {
    }

    static byte[] build(int type, int subType, byte[] body) {
        byte[] frame = new byte[body.length + 7];
        frame[0] = 0x55;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) (body.length + 2);
        frame[3] = (byte) ((body.length + 2) >> 8);
        frame[4] = (byte) type;
        frame[5] = (byte) subType;
        System.arraycopy(body, 0, frame, 6, body.length);
        return frame;
    }

    /** The whole length of a frame, from its first four bytes. */
    static int size(byte[] head) {
        return (head[2] & 0xFF) + ((head[3] & 0xFF) << 8) + 5;
    }

    /** One whole frame, or null when the stream ends before it starts. */
    static byte[] read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] head = new byte[4];
        try {
            in.readFully(head);
        } catch (EOFException e) {
            return null;
        }
        byte[] frame = Arrays.copyOf(head, size(head));
        in.readFully(frame, 4, frame.length - 4);
        return frame;
    }

    static int type(byte[] frame) {
        return frame[4] & 0xFF;
    }

    static int subType(byte[] frame) {
        return frame[5] & 0xFF;
    }

    static byte[] body(byte[] frame) {
        return Arrays.copyOfRange(frame, 6, frame.length - 1);
    }
}
