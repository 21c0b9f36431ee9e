/*
 * A single callback gives the host and port of the server that a read used.
 */
package com.renletro.reader;

/**
 * Told which decoding server a read connected to.
 */
public interface ReaderConnector {
    void onServerConnect(String host, int port);
}
