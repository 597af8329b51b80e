/*
 * A Unity game's part, as its scripts make it through the bridge: start the SDK, watch the events
 * it tracks by itself, track an event from JSON text and add to the player's profile.
 */
package ai.solsavia.example;

import org.json.JSONException;
import org.json.JSONObject;

import ai.solsavia.sdk.unity.EmSDKBridge;

public final class ExampleGame {

    public static void play() throws JSONException {
        EmSDKBridge.init("demo-app-key");
        EmSDKBridge.setTrackEventListener((eventType, eventName, properties) -> {
            System.out.println("The game saw the SDK track " + eventName);
            return new String[]{"true", ""};
        });
        EmSDKBridge.track("match_won", new JSONObject("{\"score\":1200,\"map\":\"desert\"}"));
        EmSDKBridge.userAdd("{\"coins\":50}");
        EmSDKBridge.flush();
    }
}
