/*
 * Stand-in for the PAX terminal SDK's error when its service channel (RPC) does not open.
 */
package com.pax.api;

public class p extends Exception {
    public p(String message) {
        super(message);
    }
}
