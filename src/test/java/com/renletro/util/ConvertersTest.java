/*
 * Tests HexUtil hex parsing and grouping, ByteConverter.readInt with both byte orders,
 * BeanFormatter's bean and map descriptions, and BeanFormatter.formatDate when two threads use it
 * at once.
 */
package com.renletro.util;

import static org.junit.Assert.*;

import com.renletro.tools.HexUtil;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class ConvertersTest {

    public static class Item {
        public int getCount() {
            return 2;
        }

        public String getName() {
            return "a";
        }
    }

    @Test
    public void hexParsesAndGroups() {
        byte[] b = HexUtil.fromHex("01ab10FF00");
        assertArrayEquals(new byte[]{1, (byte) 0xAB, 0x10, (byte) 0xFF, 0}, b);
        // With group 2 a space follows every two bytes. With group 0 no spaces are added, and here
        // only the two bytes from offset 1 are printed.
        assertEquals("01AB 10FF 00", HexUtil.toHexGrouped(b, 2, 0, b.length));
        assertEquals("AB10", HexUtil.toHexGrouped(b, 0, 1, 2));
    }

    @Test
    public void readIntHonoursByteOrder() {
        byte[] b = {9, 1, 2};
        // With false the first byte is the lowest, so bytes 1, 2 at offset 1 give 0x0201; with
        // true they give 0x0102. FE FF FF FF read low byte first gives -2, so a four-byte value
        // keeps its sign.
        assertEquals(0x0201, ByteConverter.readInt(false, 1, 2, b));
        assertEquals(0x0102, ByteConverter.readInt(true, 1, 2, b));
        assertEquals(-2, ByteConverter.readInt(false, 0, 4, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF));
    }

    @Test
    public void describesBeanAndMap() throws Exception {
        // commons-beanutils 1.11 hides the "class" property, so no "class=" entry appears.
        assertEquals("(Class=" + Item.class.getName() + ", count=2, name=a)",
                BeanFormatter.describe(new Item()));
        Map<Object, Object> m = new LinkedHashMap<>();
        m.put("pi", 3.14159);
        m.put(7, null);
        // The double is rounded to three decimals (3.14159 becomes 3.142), the null value prints
        // as nothing, and entries keep the LinkedHashMap's insertion order.
        assertEquals("{pi=3.142, 7=}", BeanFormatter.mapToString(m));
    }

    @Test
    public void formatsDatesFromTwoThreadsAtOnce() throws Exception {
        // 15552000000 ms is 180 days after the epoch, which is 30 June 1970 UTC and still June in
        // any time zone.
        final Date june = new Date(15552000000L);
        final String[] months = new String[1];
        // This thread formats the month while the main thread formats the year from the same date.
        // Any month other than "06" is recorded and ends the loop, so a formatter shared between
        // the two threads would show up as a wrong month or year.
        Thread other = new Thread(() -> {
            for (int i = 0; i < 20000 && months[0] == null; i++) {
                String month = BeanFormatter.formatDate(june, "MM");
                if (!"06".equals(month)) {
                    months[0] = month;
                }
            }
        });
        other.start();
        for (int i = 0; i < 20000; i++) {
            assertEquals("1970", BeanFormatter.formatDate(june, "yyyy"));
        }
        other.join();
        assertNull(months[0]);
    }
}
