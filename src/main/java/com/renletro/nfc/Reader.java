/*
 * Runs the three ID-card steps and turns each card reply into a packet. openId sends the fixed
 * command, while authId and readInfo send whatever command bytes the caller passes. The two card
 * sources share the same code through overloads. After a null result, getFailCode tells which step
 * failed.
 */
package com.renletro.nfc;

import com.renletro.protocol.Packet;
import com.renletro.reader.pos.IPOSCardReader;

/**
 * Talks to the ID card over the phone's NFC or a POS terminal: sends the card its command and
 * wraps the card's reply as a packet for the decoding server (0x90 open, 0xA4 auth, 0xA5 read).
 * A card that does not answer gives null, and getFailCode tells the step: -8 open, -6 auth or read.
 */
public class Reader {
    /** the resident ID card's select-serial command */
    private static final byte[] OPEN_ID = {0x00, 0x36, 0x00, 0x00, 0x08};

    /**
     * Starts at 0, the value read before any step has failed.
     */
    private int failCode = 0;

    private byte[] wrap(byte type, byte[] reply, int failCode) {
        if (reply == null) {
            // The code goes in the field and the step returns null, so callers check for null
            // first and read getFailCode after.
            this.failCode = failCode;
            return null;
        }
        // The card's reply, unchanged, becomes the body under sub-type 0; openId, for example,
        // gives a packet of type 0x90.
        return new Packet().setType(type).setSubType((byte) 0).setBody(reply).toBytes();
    }

    public byte[] openId(NormalNfcReadaer card) {
        return wrap((byte) 0x90, card.transceive(OPEN_ID), -8);
    }

    public byte[] openId(IPOSCardReader card) {
        return wrap((byte) 0x90, card.transceive(OPEN_ID), -8);
    }

    public byte[] authId(NormalNfcReadaer card, byte[] command) {
        return wrap((byte) 0xA4, card.transceive(command), -6);
    }

    public byte[] authId(IPOSCardReader card, byte[] command) {
        return wrap((byte) 0xA4, card.transceive(command), -6);
    }

    public byte[] readInfo(NormalNfcReadaer card, byte[] command) {
        return wrap((byte) 0xA5, card.transceive(command), -6);
    }

    public byte[] readInfo(IPOSCardReader card, byte[] command) {
        return wrap((byte) 0xA5, card.transceive(command), -6);
    }

    public int getFailCode() {
        return failCode;
    }
}
