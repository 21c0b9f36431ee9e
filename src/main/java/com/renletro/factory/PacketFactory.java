/*
 * Picks the packet class for a type byte read off the wire: JsonPacket for the JSON types and
 * Packet for all others.
 */
package com.renletro.factory;

import com.renletro.protocol.JsonPacket;
import com.renletro.protocol.Packet;

/**
 * Chooses the packet class from the type byte read off the wire.
 */
public class PacketFactory {

    /**
     * The JSON request types and their replies: 0 access, 2 service list, 6 net check, 50 upload.
     * Every other type keeps its raw body.
     */
    public static Packet create(byte type) {
        // type is a signed byte, so values above 127 arrive as negative numbers and fall to the
        // default Packet.
        switch (type) {
            case 0:
            case 2:
            case 6:
            case 50:
                return new JsonPacket();
            default:
                return new Packet();
        }
    }
}
