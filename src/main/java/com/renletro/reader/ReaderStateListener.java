/*
 * A single callback receives each state value as it changes.
 */
package com.renletro.reader;

/**
 * Receives the reader and network states (ReadIDCardDriver.STATE_*).
 */
public interface ReaderStateListener {
    void stateChanged(int state);
}
