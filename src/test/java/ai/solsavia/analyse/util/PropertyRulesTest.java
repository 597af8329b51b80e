/*
 * Checks the rules applied to event properties. PropertyUtils.checker.sanitize edits a JSONObject
 * in place, and the JsonUtils helpers clone, format and merge JSON. The first test builds one
 * object holding a reserved name, a whitelisted reserved name, an empty name and values of several
 * types, then checks which keys survive and what each value became. The second test shows that
 * cloneJson and formatJSONObject turn Dates into their millisecond times, where sanitize keeps
 * them as Dates.
 */
package ai.solsavia.analyse.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PropertyRulesTest {

    @Test
    public void sanitizeDropsReservedNamesAndUnsupportedValuesAndConvertsContainers() throws Exception {
        // One entry for each case: a reserved "#" name, a whitelisted one, an empty name, a
        // number, a Date, a plain Object, a List, a Map and a String array.
        JSONObject props = new JSONObject()
                .put("#time", 1)
                .put("#allowed", 2)
                .put("", "empty name")
                .put("price", 9.5)
                .put("when", new Date(5))
                .put("object", new Object())
                .put("list", Arrays.asList(1, 2))
                .put("map", Collections.singletonMap("k", "v"))
                .put("ints", new String[]{"a", "b"});

        // The "#" prefix marks reserved names, and the set lists the reserved names that may stay;
        // the call returns true for this input even though it drops entries.
        assertTrue(PropertyUtils.checker.sanitize(props, "#", Collections.singleton("#allowed")));

        // Three entries are dropped: the reserved name not in the set, the empty name, and the
        // plain Object, which is not a supported value type.
        assertFalse(props.has("#time"));
        assertFalse(props.has(""));
        assertFalse(props.has("object"));
        assertEquals(2, props.getInt("#allowed"));
        assertEquals(9.5, props.getDouble("price"), 0);
        // sanitize leaves a Date as a Date; only the JsonUtils conversions below turn it into a
        // number.
        assertTrue(props.get("when") instanceof Date);
        // Lists, Maps and String arrays are converted in place into JSONArray and JSONObject.
        assertEquals(new JSONArray("[1,2]").toString(), props.getJSONArray("list").toString());
        assertEquals("v", props.getJSONObject("map").getString("k"));
        assertEquals("b", props.getJSONArray("ints").getString(1));

        JSONObject noWhitelist = new JSONObject().put("#allowed", 2);
        // The overload without a set allows no reserved names, so every "#" name goes, which here
        // leaves the object empty.
        PropertyUtils.checker.sanitize(noWhitelist, "#");
        assertEquals(0, noWhitelist.length());
    }

    @Test
    public void jsonConversionsTurnDatesIntoTimesAndCopyDeeply() throws Exception {
        JSONObject nested = new JSONObject().put("at", new Date(7));
        JSONObject src = new JSONObject()
                .put("at", new Date(5))
                .put("nested", nested)
                .put("list", new JSONArray().put(new Date(9)));
        // cloneJson turns each Date into its millisecond time, at the top level and inside nested
        // objects and arrays, so Date(5) becomes 5L.
        JSONObject clone = JsonUtils.cloneJson(src);
        assertEquals(5L, clone.get("at"));
        assertEquals(7L, clone.getJSONObject("nested").get("at"));
        assertEquals(9L, clone.getJSONArray("list").get(0));
        // The nested object is a new instance, so editing the clone cannot reach the source.
        assertNotSame(nested, clone.getJSONObject("nested"));

        JSONObject flags = new JSONObject().put("vip", true).put("trial", false).put("at", new Date(3));
        // formatJSONObject edits its argument in place: true becomes 1, false becomes 0, and
        // Date(3) becomes 3L.
        JsonUtils.formatJSONObject(flags);
        assertEquals(1, flags.get("vip"));
        assertEquals(0, flags.get("trial"));
        assertEquals(3L, flags.get("at"));

        JSONObject target = new JSONObject().put("a", 0);
        // mergeDuplicateProperty copies only keys the target already has, so a goes from 0 to 1
        // and b is not added.
        JsonUtils.mergeDuplicateProperty(new JSONObject().put("a", 1).put("b", 2), target);
        assertEquals("{\"a\":1}", target.toString());
        // mergeDistinctProperty adds only keys the target lacks, so a keeps the 1 from the step
        // before and b is added.
        JsonUtils.mergeDistinctProperty(new JSONObject().put("a", 5).put("b", 2), target);
        assertEquals(1, target.getInt("a"));
        assertEquals(2, target.getInt("b"));
        // cloneMap drops the entry whose key is empty and keeps the rest.
        assertEquals(Collections.singletonMap("a", 1), JsonUtils.cloneMap(new java.util.HashMap<String, Object>() {{
            put("", 0);
            put("a", 1);
        }}));
    }
}
