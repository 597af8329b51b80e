/*
 * Passes ConditionEvaluator.evaluator arrays of filters for an event named purchase and checks
 * which properties match. Each filter holds prop, op, a dt of 0 and a vs list. matches joins
 * several filters under a combiner, and one wraps a single filter in AND. The tests cover numeric
 * comparisons, ranges, equality and containment, set and not set, relative times, and last the
 * combiner and the sources of a value. Device ids are read before each test, so building the
 * request's common fields for $ names does not wait on a lookup.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.core.SDKConfiguration;
import ai.solsavia.testing.Events;
import ai.solsavia.testing.SdkTestEnv;

/**
 * The filter rules of campaigns: each operator of ConditionEvaluator and ConditionChecks, AND and
 * OR, and where a property's value comes from ($ request fields, the event, then bps).
 */
@RunWith(RobolectricTestRunner.class)
public class ConditionEvaluatorRulesTest {
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600_000L;

    @Before
    public void readDeviceIds() {
        SdkTestEnv.prepareDeviceIds();
    }

    /** {"prop": prop, "op": op, "vs": [values]}. */
    private static JSONObject f(String prop, String op, Object... values) throws Exception {
        JSONArray vs = new JSONArray();
        for (Object value : values) {
            vs.put(value);
        }
        return new JSONObject().put("prop", prop).put("op", op).put("dt", 0).put("vs", vs);
    }

    private static boolean matches(String fo, JSONObject props, JSONObject... filters) {
        // The vs values are put as given, so a threshold may be a number or a string; the event
        // name purchase is what $eid reads later.
        return ConditionEvaluator.evaluator.evaluate("purchase", fo, new JSONArray(java.util.Arrays.asList(filters)), props);
    }

    private static boolean one(JSONObject props, JSONObject filter) {
        return matches("AND", props, filter);
    }

    private static JSONObject props(Object... pairs) throws Exception {
        JSONObject json = new JSONObject();
        // Arguments alternate name and value, so an even count is expected.
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    @Test
    public void numericComparisons() throws Exception {
        JSONObject p = props("amount", 12.5, "text", "12");
        assertTrue(one(p, f("amount", "gt", 10)));
        assertTrue(one(p, f("amount", "gt", "10"))); // thresholds compare by their text
        assertFalse(one(p, f("amount", "gt", 12.5)));
        assertTrue(one(p, f("amount", "lt", 13)));
        assertFalse(one(p, f("amount", "lt", 12.5)));
        assertTrue(one(p, f("amount", "ge", 12.5)));
        assertFalse(one(p, f("amount", "ge", 13)));
        assertTrue(one(p, f("amount", "le", 12.5)));
        assertFalse(one(p, f("amount", "le", 12)));
        for (String op : new String[] {"gt", "lt", "ge", "le"}) {
            assertTrue(op, one(p, f("amount", op))); // no threshold: passes
            // Nothing to compare, or not a number: fails.
            assertFalse(op, one(p, f("missing", op, 1)));
            assertFalse(op, one(p, f("text", op, 1)));
            assertFalse(op, one(p, f("amount", op, "ten"))); // threshold not a number: fails
        }
    }

    @Test
    public void betweenAndNotBetween() throws Exception {
        JSONObject p = props("n", 7);
        assertTrue(one(p, f("n", "bt", 5, 20)));
        assertTrue(one(p, f("n", "bt", 20, 5))); // bounds in either order
        assertTrue(one(props("n", 5), f("n", "bt", 5, 20))); // bounds included
        assertTrue(one(props("n", 20), f("n", "bt", 5, 20)));
        assertFalse(one(props("n", 21), f("n", "bt", 5, 20)));
        assertFalse(one(p, f("n", "bt", 5))); // one bound is not enough
        assertFalse(one(p, f("missing", "bt", 5, 20))); // nothing to compare fails bt
        // nb is the complement of bt only where a value exists: 7 and 5 fail it, 4 and 21 pass,
        // and a missing property fails both.
        assertFalse(one(p, f("n", "nb", 5, 20)));
        assertFalse(one(props("n", 5), f("n", "nb", 5, 20)));
        assertTrue(one(props("n", 4), f("n", "nb", 5, 20)));
        assertTrue(one(props("n", 21), f("n", "nb", 20, 5)));
        assertFalse(one(p, f("missing", "nb", 5, 20)));
    }

    @Test
    public void equalityAndContainment() throws Exception {
        JSONObject p = props("currency", "EUR", "n", 5, "title", "Spring sale", "flag", true);
        assertTrue(one(p, f("currency", "eq", "USD", "EUR")));
        assertFalse(one(p, f("currency", "eq", "eur"))); // case counts
        // 5 equals "5.0" because both are read as numbers, and true equals the string "true".
        assertTrue(one(p, f("n", "eq", "5.0"))); // numbers compare as numbers
        assertTrue(one(p, f("flag", "eq", "true")));
        assertTrue(one(p, f("currency", "eq"))); // an empty list matches
        assertFalse(one(p, f("missing", "eq", "EUR")));
        // ne passes when the value is none of the listed ones, and unlike eq it passes on a
        // missing property.
        assertTrue(one(p, f("currency", "ne", "USD")));
        assertFalse(one(p, f("currency", "ne", "USD", "EUR")));
        assertTrue(one(p, f("missing", "ne", "EUR")));
        assertTrue(one(p, f("title", "ct", "sale")));
        assertFalse(one(p, f("title", "ct", "Sale")));
        assertTrue(one(p, f("title", "ct"))); // nothing to look for: matches
        assertFalse(one(p, f("missing", "ct", "sale")));
        // On an array, ct looks for an element equal to the value; on a string, it is a
        // case-sensitive substring test.
        assertTrue(one(props("tags", new JSONArray().put("new").put("vip")), f("tags", "ct", "vip")));
        assertFalse(one(props("tags", new JSONArray().put("vipx")), f("tags", "ct", "vip"))); // an element must equal it
        assertFalse(one(p, f("title", "nc", "sale")));
        assertTrue(one(p, f("title", "nc", "winter")));
        assertTrue(one(p, f("missing", "nc", "sale")));
    }

    @Test
    public void setAndNotSet() throws Exception {
        JSONObject p = props("name", "Ann", "empty", "");
        // st needs a non-empty value, so an empty string counts as not set, the same as a missing
        // property.
        assertTrue(one(p, f("name", "st")));
        assertFalse(one(p, f("empty", "st")));
        assertFalse(one(p, f("missing", "st")));
        assertFalse(one(p, f("name", "ns")));
        assertTrue(one(p, f("empty", "ns")));
        assertTrue(one(p, f("missing", "ns")));
    }

    @Test
    public void afterAndBeforeATimeAgo() throws Exception {
        long now = System.currentTimeMillis();
        // Values are epoch milliseconds for one day, 21 days and 40 days before now.
        JSONObject p = props("yesterday", now - DAY, "weeksAgo", now - 21 * DAY, "longAgo", now - 40 * DAY);
        // al 2 Days passes for a time after now minus two days, and bl for a time before it;
        // yesterday falls after that line.
        assertTrue(one(p, f("yesterday", "al", 2, "Days")));
        assertFalse(one(p, f("yesterday", "bl", 2, "Days")));
        assertFalse(one(p, f("weeksAgo", "al", 2, "Weeks")));
        assertTrue(one(p, f("weeksAgo", "bl", 2, "Weeks")));
        // 21 days ago is before now minus two weeks (14 days) but after now minus one Month, while
        // 40 days ago is before it.
        assertTrue(one(p, f("weeksAgo", "al", 1, "Month")));
        assertTrue(one(p, f("longAgo", "bl", 1, "Month")));
        assertTrue(one(p, f("yesterday", "al", "2.9", "Days"))); // counts are whole
        assertFalse(one(p, f("missing", "al", 2, "Days")));
        assertFalse(one(p, f("missing", "bl", 2, "Days")));
        assertFalse(one(p, f("yesterday", "al", 2))); // no unit: now
    }

    @Test
    public void andOrAndTheSourcesOfAProperty() throws Exception {
        // The user id and super properties are set, and the SDK's thread is awaited, so that $cdid
        // and the bps lookups find them.
        SDKConfiguration.setUserId("user-7");
        EmAnalytics.setSuperProperties(new JSONObject().put("tier", "gold").put("level", 2));
        Events.awaitSdkThread();
        JSONObject p = props("amount", 150, "level", 9);
        JSONObject big = f("amount", "ge", 100);
        JSONObject small = f("amount", "lt", 10);
        // currency is in neither the event nor bps, so ns passes and AND holds.
        assertTrue(matches("AND", p, big, f("currency", "ns")));
        assertFalse(matches("AND", p, big, small));
        assertTrue(matches("OR", p, small, big));
        assertFalse(matches("OR", p, small, f("amount", "gt", 1000)));
        assertTrue(matches("AND", p)); // no filters
        assertTrue(matches("AND", p, new JSONObject().put("op", "eq"))); // a filter without prop passes
        assertFalse(one(p, f("amount", "xx", 1))); // an unknown operator fails
        // With a null combiner, small then big passes because big comes last, while big then small
        // fails.
        assertTrue(matches(null, p, small, big)); // neither AND nor OR: the last filter decides
        assertFalse(matches(null, p, big, small));

        assertTrue(one(p, f("$os", "eq", "android"))); // $: the request's common fields
        assertTrue(one(p, f("$eid", "eq", "purchase")));
        assertTrue(one(p, f("$cdid", "eq", "user-7")));
        assertFalse(one(p, f("$amount", "st"))); // not an event property
        assertFalse(one(p, f("$bps", "st")));
        // tier exists only in the super properties; level exists in both, and the event's 9 wins
        // over the bps value of 2.
        assertTrue(one(p, f("tier", "eq", "gold"))); // bps when the event lacks it
        assertTrue(one(p, f("level", "eq", 9))); // the event's own value first
        assertEquals(false, one(p, f("level", "eq", 2)));
    }
}
