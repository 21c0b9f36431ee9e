package com.renletro.util;

/**
 * Each int is treated as 4 bytes. readInt takes a flag for byte order, while the toBytes methods
 * choose order by method or parameter.
 */
public class ByteConverter
{
    /**
     * 
     * @param reverse
     *            语顺
     * @param startIndex
     *            首位
     * @param length
     *            尺寸
     * @param bytes
     *            字节数组
     * @return {int} 报文内整数字值
     */
    public static int readInt(final boolean reverse, int startIndex, final int length,
            final byte... bytes)
    {
        // An out-of-range start falls back to 0 and the length is cut to the bytes left, so empty
        // input returns 0 rather than throwing.
        if (startIndex < 0 || (startIndex >= bytes.length))
        {
            startIndex = 0;
        }
        int length_ = length;
        if (startIndex + length >= bytes.length)
        {
            length_ = bytes.length - startIndex;// 防止越界
        }
        final byte[] buffer = new byte[4]; // int值为4字节
        // Only a full 4-byte read can give a negative result.
        length_ = length_ > 4 ? 4 : length_;
        // With reverse false the first byte is lowest, and with reverse true it is highest. Unused
        // high bytes are zero. Example: {0x01, 0x02}, length 2, gives 0x0201 = 513 with reverse
        // false and 0x0102 = 258 with reverse true.
        for (int i = 3; i >= 0; --i)
        {
            if (reverse)
            {
                buffer[3 - i] = length_ > i ? bytes[startIndex
                        + length_ - 1 - i] : 0;
            }
            else
            {
                buffer[3 - i] = length_ > i ? bytes[startIndex + i] : 0;
            }
        }
        int rtn = 0;
        // buffer[0]高字节，buffer[3]低字节，故反转位，获得整数值
        for (int i = 0; i < buffer.length; ++i)
        {
            // 当前字节       |       累积字节
            rtn = (buffer[i] & 0xFF) | (rtn << 8);
        }
        return rtn;
    }

    /**
     * 接下来，我们将一个整数数值转换为字节数组
     */
    public static byte[] toBytes(final int value)
    {
        final byte src[] = new byte[4];
        int ibt = 0;
        int shiftOp = 0;
        for (int i = 0; i < src.length; ++i)
        {
            ibt = value;
            // Highest byte first: 258 becomes {0, 0, 1, 2}.
            shiftOp = (src.length - 1 - i) * 8;
            ibt = ibt >>> shiftOp;
            ibt &= 0xFF;
            src[i] = (byte) ibt;
        }
        return src;
    }

    /**
     * Converts an int into an array of bytes with the byte order that is
     * specified. The return array has a length of 4.
     */
    public static byte[] toBytesOrdered(final int value, final boolean bigEndian)
    {
        int index;
        byte byteArray[] = new byte[4];
        for (int i = 0; i < 4; i++)
        {
            // With bigEndian false the order is mirrored, so 258 becomes {2, 1, 0, 0}.
            index = (bigEndian ? i : 3 - i);
            byteArray[index] = (byte) (value >>> ((3 - i) * 8));
        }
        return byteArray;
    }
}
