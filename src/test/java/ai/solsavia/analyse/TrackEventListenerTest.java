/*
 * Registers a track-event listener before the SDK starts, so it is asked about the lifecycle and
 * screen events of the first activity. It then checks on the server which of its vetoes and edits
 * took effect. Each call is recorded as "type name" in a CopyOnWriteArrayList, so the test can
 * read the list while entries are still appended. Clearing the listener at the end lets the next
 * page view through.
 */
package ai.solsavia.analyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ai.solsavia.testing.SdkTestEnv;

/**
 * Job 13: the listener sees each auto-tracked event (and no other) before it is stored, can drop
 * it, and can edit its properties, except names starting with '#'.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackEventListenerTest {

    @Test
    public void theListenerVetoesAndEditsAutoTrackedEvents() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        // Returning false drops the event before it is stored; returning true keeps it with any
        // edits made to properties.
        EmAnalytics.setTrackEventListener((type, name, properties) -> {
            seen.add(type + " " + name);
            if ("#app_page_view".equals(name)) {
                return false;
            }
            if ("#app_start".equals(name)) {
                try {
                    properties.put("entry", "push");
                    // The '#' edits show that such keys cannot be changed. The value 7 is then
                    // removed, and "#injected" is added, yet the server shows
                    // "#resume_from_background" 0 and no "#injected".
                    properties.put("#resume_from_background", 7);
                    properties.put("#injected", 1);
                    properties.remove("#resume_from_background");
                } catch (JSONException e) {
                    // Turns the checked exception into an AssertionError, since the lambda cannot
                    // throw JSONException.
                    throw new AssertionError(e);
                }
            }
            return true;
        });
        // The listener is already in place here, so the auto-tracked events of this start pass
        // through it.
        SdkTestEnv.startSdk();
        EmAnalytics.login("user-1");
        EmAnalytics.track("custom", new JSONObject().put("a", 1));
        // Waiting for "custom" gives the SDK time to send the earlier auto-tracked events as well.
        SdkTestEnv.awaitEvent("custom");

        JSONObject start = SdkTestEnv.awaitEvent("#app_start").getJSONObject("props");
        assertEquals("push", start.getString("entry"));
        assertEquals(0, start.getInt("#resume_from_background"));
        assertFalse(start.has("#injected"));
        assertNull(SdkTestEnv.find("#app_page_view"));

        assertTrue(seen.contains("TRACK_LIFECYCLE #app_start"));
        assertTrue(seen.contains("TRACK_SCREEN_VIEW #app_page_view"));
        // Custom, SDK and user events are not auto-tracked: the listener is not asked.
        for (String event : seen) {
            assertFalse(event, event.startsWith("TRACK_NONE"));
        }
        assertEquals(1, SdkTestEnv.find("custom").getJSONObject("props").getInt("a"));

        // Without a listener the next screen is sent.
        EmAnalytics.setTrackEventListener(null);
        // A new activity produces a fresh "#app_page_view", which must now arrive because no
        // listener vetoes it.
        Robolectric.buildActivity(Activity.class).setup();
        SdkTestEnv.awaitEvent("#app_page_view");
    }
}
