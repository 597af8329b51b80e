/*
 * Sees each auto-tracked event before it is stored: false drops it, and edits to the properties
 * (names starting with '#' refused) are kept.
 */
package ai.solsavia.analyse;

import org.json.JSONObject;

public interface TrackEventListener {
    boolean onTrackEvent(EmAnalytics.AutoTrackEventType eventType, String eventName, JSONObject properties);
}
