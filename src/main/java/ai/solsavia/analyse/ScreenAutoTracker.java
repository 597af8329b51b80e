/*
 * Implemented by an activity or fragment that names its own screen url and adds properties to its
 * page view events.
 */
package ai.solsavia.analyse;

import org.json.JSONException;
import org.json.JSONObject;

public interface ScreenAutoTracker {
    String getScreenUrl();

    JSONObject getTrackProperties() throws JSONException;
}
