/*
 * Checks IdCardParser.parseIdCard against a 256-byte block written field by field in UTF-16LE at
 * fixed offsets, and checks IdentityCardZ's date and period formatting.
 */
package com.renletro.tools;

import static org.junit.Assert.*;

import com.renletro.icardreader.model.IdentityCardZ;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.Test;

public class IdCardParserTest {

    /**
     * Pads the text with spaces to len / 2 characters and encodes it as UTF-16LE, two bytes per
     * character, so exactly len bytes are copied. For example, len 30 gives 15 characters and 30
     * bytes.
     */
    private static void put(byte[] block, int off, int len, String text) {
        byte[] b = String.format("%-" + len / 2 + "s", text).getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(b, 0, block, off, len);
    }

    @Test
    public void parsesEveryFieldOfTheBlock() {
        byte[] block = new byte[256];
        // Fields lie back to back from offset 0 to 255. Values come back without their space
        // padding, so the parser trims each field.
        put(block, 0, 30, "张三");
        put(block, 30, 2, "1");
        put(block, 32, 4, "01");
        put(block, 36, 16, "19900115");
        put(block, 52, 70, "北京市东城区1号");
        put(block, 122, 36, "11010119900115001X");
        put(block, 158, 30, "北京市公安局");
        put(block, 188, 16, "20200101");
        put(block, 204, 16, "长期");
        put(block, 220, 36, "");
        Map m = IdCardParser.parseIdCard(block, null);
        assertEquals("张三", m.get("ID_NAME"));
        // Gender code "1" and nation code "01" are also mapped to the names asserted.
        assertEquals("1", m.get("ID_GENDER_CODE"));
        assertEquals("男", m.get("ID_GENDER_NAME"));
        assertEquals("汉族", m.get("ID_NATION_NAME"));
        assertEquals("19900115", m.get("ID_BIRTHDAY"));
        assertEquals("北京市东城区1号", m.get("ID_ADDRESS"));
        assertEquals("11010119900115001X", m.get("ID_NUMBER"));
        assertEquals("北京市公安局", m.get("ID_ASSIGN_ORG"));
        assertEquals("20200101", m.get("ID_VALID_FROM"));
        assertEquals("长期", m.get("ID_VALID_TO"));
        // The last field, 36 bytes of spaces, parses to an empty string.
        assertEquals("", m.get("ID_ADDRESS_NEW"));
    }

    @Test
    public void formatsBirthAndPeriod() {
        IdentityCardZ card = new IdentityCardZ();
        assertEquals("1990年01月15日", card.formatBirth("19900115"));
        // formatPeriod writes both dates with dots, and passes a non-date end such as the text in
        // the last case through unchanged.
        assertEquals("2020.01.01-2030.12.31", card.formatPeriod("20200101", "20301231"));
        assertEquals("2020.01.01-长期", card.formatPeriod("20200101", "长期"));
    }
}
