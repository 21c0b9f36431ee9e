/*
 * Turns a byte array into spaced hex text by passing its full length to HexUtil.toHexGrouped.
 */
package com.renletro.text;

import com.renletro.tools.HexUtil;

public class BytesToString {

    /**
     * The bytes as hex text, one space between bytes.
     */
    public static String convert(byte[] bytes) {
        return HexUtil.toHexGrouped(bytes, 1, 0, bytes.length);
    }
}
