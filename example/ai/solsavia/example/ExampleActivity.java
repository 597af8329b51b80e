/*
 * The host app's part, as an app writes it: point the SDK at its server (here the stand-in), start
 * it with the app key, track an event with properties and send it at once.
 */
package ai.solsavia.example;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.core.SDKConfiguration;

public class ExampleActivity extends Activity {
    public static final String EXTRA_HOST = "host";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKConfiguration.setHost(getIntent().getStringExtra(EXTRA_HOST));
        EmAnalytics.init("demo-app-key");
        try {
            EmAnalytics.track("level_up", new JSONObject().put("level", 3).put("character", "mage"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        EmAnalytics.flush();
    }
}
