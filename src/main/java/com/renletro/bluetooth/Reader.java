/*
 * Sends reader commands through an encrypted channel. Each outgoing packet is encrypted with the
 * static key and wrapped in a LICENSED packet, and each reply body is decrypted with the same key.
 * setKey must run before any read_cmcc call, because wrap and unwrap both read that key. The USB
 * and Bluetooth overloads differ only in how the reply body is cut out of the reader's answer.
 */
package com.renletro.bluetooth;

import com.renletro.crypto.CryptoHelper;
import com.renletro.protocol.Packet;
import com.renletro.reader.BluetoothReader;
import com.renletro.reader.ReadIDCardDriver;
import com.renletro.reader.UsbCardReader;

import java.util.Arrays;

/**
 * The licensed reader channel: each reader command is sent encrypted with the key that the key
 * server handed out for this reader, inside a packet of type LICENSED, and the reader answers the
 * same way. read_cmcc0 opens the ID card (0x90), read_cmcc2 passes the server's auth packet (0xA4),
 * read_cmcc3 its read packet (0xA5); each returns the reader's decrypted reply packet.
 */
public class Reader {
    public static final byte LICENSED = 0x0A;

    /**
     * Shared by every call in the process; calling setKey again switches all later reads to the
     * new key.
     */
    private static byte[] key;

    public static void setKey(byte[] readerKey) {
        key = readerKey;
    }

    private static byte[] wrap(byte[] packetBytes) {
        // The whole inner packet, header included, becomes the encrypted body of the outer
        // LICENSED packet.
        return new Packet().setType(LICENSED).setBody(new CryptoHelper().encrypt(packetBytes, key)).toBytes();
    }

    private static byte[] unwrap(byte[] payload) {
        // A null answer stays null, and a failed decryption also gives null through
        // CryptoHelper.decrypt.
        return payload == null ? null : new CryptoHelper().decrypt(payload, key);
    }

    private static byte[] openIdPacket() {
        // The open command has no body, only type and sub-type 0.
        return new Packet().setType(ReadIDCardDriver.CMD_RF_OPEN_ID).setSubType((byte) 0).toBytes();
    }

    /**
     * The USB reader's answer has a 4-byte head before the payload.
     */
    private static byte[] send(UsbCardReader reader, byte[] packetBytes) {
        byte[] response = reader.send_cmd_to_reader(wrap(packetBytes));
        // An answer of 4 bytes or fewer has nothing after the head, so it gives null instead of an
        // attempt to decrypt an empty array.
        if (response == null || response.length <= 4) {
            return null;
        }
        // A 20-byte answer gives bytes 4 to 19, 16 bytes, to decrypt.
        return unwrap(Arrays.copyOfRange(response, 4, response.length));
    }

    /**
     * The Bluetooth reader already returns the reply packet's body.
     */
    private static byte[] send(BluetoothReader reader, byte[] packetBytes) {
        // Nothing is cut off here, and a null answer passes through unwrap as null.
        return unwrap(reader.send_cmd_to_reader(wrap(packetBytes)));
    }

    public static byte[] read_cmcc0(UsbCardReader reader) {
        return send(reader, openIdPacket());
    }

    public static byte[] read_cmcc2(UsbCardReader reader, byte[] packetBytes) {
        return send(reader, packetBytes);
    }

    public static byte[] read_cmcc3(UsbCardReader reader, byte[] packetBytes) {
        return send(reader, packetBytes);
    }

    public static byte[] read_cmcc0(BluetoothReader reader) {
        return send(reader, openIdPacket());
    }

    public static byte[] read_cmcc2(BluetoothReader reader, byte[] packetBytes) {
        return send(reader, packetBytes);
    }

    public static byte[] read_cmcc3(BluetoothReader reader, byte[] packetBytes) {
        return send(reader, packetBytes);
    }
}
