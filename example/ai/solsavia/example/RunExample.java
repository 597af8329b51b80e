/*
 * Runs ExampleActivity, then ExampleGame's calls through the Unity bridge, on Robolectric, the
 * Android host here, against the SDK's server stand-in, and prints what the server received. Run
 * it with the README's start command.
 */
package ai.solsavia.example;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ai.solsavia.common.LifecycleManager;
import ai.solsavia.testing.SdkTestEnv;

@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        LifecycleManager.registerLifecycleCallback(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_HOST, SdkTestEnv.server().getHost());
        Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        SdkTestEnv.awaitEvent("level_up");
        ExampleGame.play();
        SdkTestEnv.awaitEvent("match_won");
        SdkTestEnv.awaitEvent("#user_add");
        System.out.println("The SDK's server stand-in received:");
        System.out.println(new org.json.JSONArray(SdkTestEnv.server().getReceived()).toString(2));
    }
}
