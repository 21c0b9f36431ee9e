/*
 * Stand-in for an ID-card reader with a card slot (the USB, Bluetooth and serial models share this
 * logic): it opens the card in its slot (0x90) and passes the decoding server's commands to it
 * (0xA4, 0xA5), powers the card on (0x11: the card's answer to ATTRIB), passes it an APDU (0x12)
 * and powers it off (0x13), answers its serial (0x28) and name (0x26), its status with the reader
 * flag, and, when it is licensed, the same commands encrypted with its licence key (type 0x0A).
 * Any other command gets a failure (subtype 1).
 */
package stubs;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CardReaderDevice {
    static final int LICENSED = 0x0A;
    private static final byte[] ATTRIB = {0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x01, 0x08};

    /** the card in the slot, null when there is none */
    public volatile IdCard card;
    /** the reader flag its status answers, and that the key server knows it by */
    final String flag;
    /** the 10-character serial number */
    final String serial;
    final String name;
    /** the licence key, null for a reader without one */
    final byte[] key;

    public CardReaderDevice(String flag, String serial, String name, byte[] key) {
        this.flag = flag;
        this.serial = serial;
        this.name = name;
        this.key = key;
    }

    static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /** The raw status answer: a 4-byte head holding its length, then the reader flag. */
    byte[] status() {
        return raw(flag.getBytes(StandardCharsets.US_ASCII));
    }

    /** A raw answer: 55 AA, the whole length (2 bytes, big endian), the payload. */
    static byte[] raw(byte[] payload) {
        int length = payload.length + 4;
        return IdCard.concat(new byte[]{0x55, (byte) 0xAA, (byte) (length >> 8), (byte) length}, payload);
    }

    /**
     * A licensed command (type 0x0A): the inner command decrypted with the licence key, its answer
     * encrypted again; null when the key does not fit.
     */
    byte[] licensed(byte[] frame) {
        byte[] inner = key == null ? null : aes(Cipher.DECRYPT_MODE, key, Frames.body(frame));
        if (inner == null || inner.length < 7) {
            return null;
        }
        return aes(Cipher.ENCRYPT_MODE, key, answer(inner));
    }

    /** The answer frame to a packet command; subtype 1 when it is unknown or the card is silent. */
    byte[] answer(byte[] frame) {
        int type = Frames.type(frame);
        switch (type) {
            case 0x90:
            case 0xA4:
            case 0xA5:
            case 0x11:
            case 0x12:
                IdCard slot = card;
                byte[] command = type == 0x90 ? IdCard.OPEN_ID : type == 0x11 ? ATTRIB : Frames.body(frame);
                byte[] reply = slot == null ? null : slot.transceive(command);
                return reply == null ? Frames.build(type, 1, new byte[0]) : Frames.build(type, 0, reply);
            case 0x13:
                return Frames.build(type, 0, new byte[0]);
            case 0x28:
                return Frames.build(type, 0, serial.getBytes(StandardCharsets.US_ASCII));
            case 0x26:
                return Frames.build(type, 0, name.getBytes(StandardCharsets.US_ASCII));
            default:
                return Frames.build(type, 1, new byte[0]);
        }
    }
}
