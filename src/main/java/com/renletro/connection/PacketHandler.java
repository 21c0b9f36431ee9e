/*
 * Gets the connection along with each JSON packet it handles, and returns the code the server
 * gave.
 */
package com.renletro.connection;

import com.renletro.protocol.JsonPacket;

/**
 * Handles the packet a connection dispatches and returns the server's code.
 */
public interface PacketHandler {
    int sendAccessRequest(Connection connection, JsonPacket packet);
}
