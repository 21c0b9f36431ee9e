/*
 * Checks that JSONParser.jsonPaeser keeps only the requested keys that the JSON holds, gives a
 * number value back as its string, and yields an empty map for malformed JSON.
 */
package com.vallalor.Tools;

import static org.junit.Assert.*;

import java.util.Map;
import org.junit.Test;

public class JSONParserTest {

    @Test
    public void keepsOnlyPresentKeys() {
        Map<String, String> m = JSONParser.jsonPaeser(new String[]{"a", "b", "c"}, "{\"a\":\"1\",\"b\":2,\"d\":\"x\"}");
        assertEquals(2, m.size());
        assertEquals("1", m.get("a"));
        assertEquals("2", m.get("b"));
    }

    @Test
    public void badJsonGivesEmptyMap() {
        assertTrue(JSONParser.jsonPaeser(new String[]{"a"}, "{a:").isEmpty());
    }
}
