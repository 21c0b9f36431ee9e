/*
 * A connection is attached first; bodies are then encoded and decoded for that connection.
 */
package com.renletro.connection;

/**
 * Encodes and decodes packet bodies for one connection.
 */
public interface PacketCipher {
    void attach(Connection connection);

    byte[] encode(byte[] body);

    byte[] decode(byte[] body);
}
