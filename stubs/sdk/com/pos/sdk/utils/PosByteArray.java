/*
 * Stand-in for the POS terminal SDK's byte buffer that its calls fill.
 */
package com.pos.sdk.utils;

public class PosByteArray {
    public byte[] buffer;
}
