/*
 * Turns bytes into hex text in three styles and parses hex text back into bytes. hexDump walks the
 * array in rows of unitSize bytes. Each row gets a zero-padded 6-digit offset label, and dumpLine
 * supplies the padded hex column and an optional printable-text column. toHexGrouped produces a
 * compact string with a space every gap bytes.
 */
package com.renletro.tools;

public class HexUtil {

    /**
     * Any character outside 0-9 and A-F yields -1.
     */
    private static byte charToNibble(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    public static String toHex(byte[] bytes, int start, int len) {
        return hexDump(bytes, start, len, 16, true);
    }

    /**
     * 十六进制字符串格式化：每隔一定数量的字节后在后面添加空字符，
     * @param bytes     要格式化的字节数据
     * @param gap       每隔多少个字节后添加一个空白字符，如果小于 0 则为 4
     * @param start     字节数据要格式化的开始位置
     * @param len       要格式化的字节数量
     * @return          格式化以后的字符串，左到右依次为每一项的字节
     *                  如果对应的数组元素小于0x10则左边添加补零，
     *                  如每项字符串长度都为 2 （除第一项要考虑空格）
     */
    public static String toHexGrouped(byte[] bytes, int gap, int start, int len) {
        StringBuilder sb = new StringBuilder("");
        // Null or empty input returns null, not an empty string.
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        // A negative gap becomes 4, and a gap of 0 means no spaces. For example, bytes 01 02 03
        // with gap 2 give "0102 03".
        gap = gap < 0 ? 4 : gap;
        for (int i = start; i < start + len && i < bytes.length; i++) {
            if (gap > 0 && (i - start) % gap == 0 && i > start) {
                sb.append(" ");
            }
            String temp = Integer.toHexString(bytes[i] & 0xFF);
            if (temp.length() < 2) {
                sb.append('0');
            }
            sb.append(temp.toUpperCase());
        }
        return sb.toString();
    }

    public static String hexDump(byte[] bytes, int start, int len, int unitSize, boolean showText) {
        StringBuilder sb = new StringBuilder();
        // A len of 0 or less means up to the end of the array. When unitSize is 0 or less, or
        // larger than len, the whole range becomes one row with no newline. For example, 40 bytes
        // with unitSize 16 give rows at 0, 16 and 32, and the last row holds 8 bytes.
        len = len <= 0 ? bytes.length - start : len;
        int step = (unitSize <= 0 || unitSize > len) ? len : unitSize;
        for (int i = start; i < start + len && i < bytes.length; i += step) {
            // Offsets are zero-padded to six hex digits, so offset 16 prints as 0x000010.
            String hexStr = Integer.toHexString(i);
            if (hexStr.length() < 6) {
                for (int j = hexStr.length(); j < 6; j++) {
                    hexStr = "0" + hexStr;
                }
            }
            sb.append("0x" + hexStr.toUpperCase()+" ")
                    .append(dumpLine(bytes, i, step, step, showText))
                    .append(unitSize > 0 ? "\n" : "");
        }
        return sb.toString();
    }

    /**
     * Convert a hex string to a byte array.
     */
    public static byte[] fromHex(String s)
    {
        // Input is uppercased first, so lowercase digits are accepted. With an odd length, the
        // last character is ignored because sz rounds down.
        if (s == null || s.equals("")) {
            return null;
        }
        s = s.toUpperCase();
        int sz = s.length() / 2;
        char[] chars = s.toCharArray();
        byte[] bytes = new byte[sz];
        for (int i = 0; i < sz; i++) {
            byte b = charToNibble(chars[2 * i]);
            b = (byte) (b << 4);
            b |= charToNibble(chars[2 * i + 1]);
            bytes[i] = b;
        }

        return bytes;
    }

    private static String dumpLine(byte[] bytes, int start, int len, int pad, boolean showText) {
        String hex = "";
        String text = "";
        int i = start;
        for (; i < start + len && i < bytes.length; i++) {
            // Integer.toHexString sign-extends negative bytes. For example, -128 gives FFFFFF80,
            // which is cut to its last two characters, 80.
            String bHex = Integer.toHexString(bytes[i]).toUpperCase();
            if (bHex.length() < 2) {
                for (int j = bHex.length(); j < 2; j++) {
                    bHex = "0" + bHex;
                }
            } else if (bHex.length() > 2) {
                bHex = bHex.substring(bHex.length() - 2, bHex.length());
            }
            hex += bHex+" ";
            if (showText) {
                // Characters from '!' to '~' are shown as themselves, except the digits and the
                // backtick. Spaces, digits, control bytes and bytes above 0x7F print as '.'.
                if (bytes[i] >= '!' && (bytes[i] <= '/' || bytes[i] >= ':') && bytes[i] != '`' && bytes[i] <= '~') {
                    text += (char) bytes[i];
                } else {
                    text += ".";
                }
            }
        }
        // A short final row is padded with three spaces per missing byte, so its text column lines
        // up with full rows.
        for (int count = i - start; count < pad; count++) {
            hex += "   ";
        }

        return showText ? (hex + "    " + text) : hex;
    }
}
