/*
 * Renders part of a byte array as uppercase two-digit hex, inserting a space before each run of
 * space bytes and stopping at the array end; null or empty input gives null, a negative space
 * becomes 4 and 0 means no spaces.
 */
package com.renletro.util;

public class HexConverter
{
    public static String toHex(final byte[] bytes, final int space, final int start,
            final int length)
    {
        final StringBuilder sb = new StringBuilder("");
        int gap = space;
        if (bytes == null || bytes.length <= 0)
        {
            return null;
        }
        if (gap < 0)
        {
            gap = 4;
        }
        for (int i = start; i < start + length && i < bytes.length; i++)
        {
            // For bytes {0x01, 0x02, 0x03}, space 2 and start 0, this yields "0102 03".
            if (gap > 0 && (i - start) % gap == 0 && i > start)
            {
                sb.append(" ");
            }
            final String hv = Integer.toHexString(bytes[i] & 0xFF);
            if (hv.length() < 2)
            {
                sb.append('0');
            }
            sb.append(hv.toUpperCase());
        }
        return sb.toString();
    }
}
