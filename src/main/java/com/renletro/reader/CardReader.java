/*
 * Covers opening and closing a serial-wired reader, the ID-card steps openId, authId and readInfo
 * that answer with packets, and APDU exchange through cardPowerOn and transmitAPDU.
 */
package com.renletro.reader;

import com.renletro.protocol.Packet;

/**
 * A reader wired to the phone (a serial port); ReadIDCardDriver relays its packets.
 */
public interface CardReader {
    int open();

    int open(String serialNo);

    int close();

    int state();

    void setStateAdapter(ReaderStateListener adapter);

    Packet openId();

    Packet authId(Packet packet);

    Packet readInfo(Packet packet);

    int closeId();

    Packet cardPowerOn();

    Packet transmitAPDU(Packet apdu);

    Packet transCmd(Packet packet);
}
