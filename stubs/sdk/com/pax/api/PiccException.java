/*
 * Stand-in for the PAX terminal SDK's PICC error: exceptionCode holds the terminal's code.
 */
package com.pax.api;

public class PiccException extends Exception {
    public byte exceptionCode;

    public PiccException(byte code) {
        super("PICC error " + code);
        exceptionCode = code;
    }
}
