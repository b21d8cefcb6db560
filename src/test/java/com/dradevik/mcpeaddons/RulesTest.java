/*
 * Checks helper rules that need no screen: version order, ranges, counts, sizes and keys in
 * McpeUtils, scalar conversion with fallbacks in ValueConverter, and deep JSON conversion in
 * JsonConverter.
 */
package com.dradevik.mcpeaddons;

import static com.dradevik.mcpeaddons.McpeUtils.*;
import static org.junit.Assert.*;
import static utils.JsonConverter.*;
import static utils.ValueConverter.*;

import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void mcpeUtilsComparesVersionsAndFormats() {
        // Versions compare segment by segment as numbers: 10 beats 2, an extra nonzero segment
        // wins, and 1.0 beats null.
        assertTrue(isHigherVersion("1.16.10", "1.16.2") && isHigherVersion("1.16.0.1", "1.16") && isHigherVersion("1.0", null));
        // A trailing zero segment changes nothing, so 1.16.0 and 1.16 are neither higher than the
        // other.
        assertFalse(isHigherVersion("1.16.0", "1.16") || isHigherVersion("1.16", "1.16.0") || isHigherVersion(null, "1.0"));
        // Min and max follow version order rather than text order, so 1.9.2 is lowest. An empty
        // list gives null.
        Map range = getDedicatedRange(Arrays.asList("1.16.0", "1.9.2", "1.20.10"));
        assertEquals("1.9.2 to 1.20.10", range.get("min") + " to " + range.get("max"));
        assertNull(getDedicatedRange(List.of()));
        // 2500000 shortens to 2.5M while 999 stays, false leaves 1234 unchanged, and null shows 0.
        assertEquals("999 2.5M 1234 0", formatCount(999, true) + " " + formatCount(2500000, true) + " " + formatCount(1234, false) + " " + formatCount(null, true));
        // true makes 1000 read 1.0 KB, while false keeps 1000 B and needs 1048576 for 1.0 MB.
        assertEquals("1.0 KB, 1000 B, 1.0 MB", formatSize(1000, true) + ", " + formatSize(1000, false) + ", " + formatSize(1048576, false));
        // A key is stable for one URL and differs between two URLs.
        String key = keyForUrl("http://host/a");
        assertEquals(key, keyForUrl("http://host/a"));
        assertNotEquals(key, keyForUrl("http://host/b"));
    }

    @Test
    public void valueConverterConvertsNumbersElseFallsBack() {
        // 5.7 truncates to 5 and " 3.5 " is trimmed before parsing. Unparseable text, null and an
        // unsupported class give the fallback.
        assertEquals(5, (int) convert(5.7, Integer.class, 0));
        assertEquals(3.5f, convert(" 3.5 ", Float.class, 0f), 0);
        assertEquals("12", convert(12, String.class, ""));
        assertEquals(-1, (int) convert("wide", Integer.class, -1));
        assertEquals(-1, (int) convert(null, Integer.class, -1));
        assertNull(convert(7, HashMap.class, null));
        assertEquals(4.5f, cast(4.5, Float.class), 0);
    }

    @Test
    public void jsonConverterConvertsDeeplyAndBack() throws Exception {
        // Nested objects and arrays become HashMap and ArrayList. JSON null stays a key mapped to
        // Java null, and the round trip must keep it.
        HashMap map = toMap(new JSONObject("{'a': {'b': [1, {'c': 'd'}]}, 'n': null}"));
        ArrayList list = (ArrayList) ((HashMap) map.get("a")).get("b");
        assertEquals("d", ((HashMap) list.get(1)).get("c"));
        assertTrue(map.containsKey("n") && map.get("n") == null);
        assertEquals(map, toMap((JSONObject) toJson(map)));
    }
}
