/*
 * Starts the SDK the way an app does: a content provider reads the app key from the manifest
 * metadata. It then checks init, the refusal of bad event names and '#' property keys, and that
 * accepted rows leave the local store. The package info is edited before the provider is built, so
 * the key is in place when the provider is created. An activity is then set up and init is polled,
 * because it finishes asynchronously.
 */
package ai.solsavia.analyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.analyse.core.InitManager;
import ai.solsavia.analyse.core.db.EventWriter;
import ai.solsavia.sdk.EmProvider;
import ai.solsavia.testing.SdkTestEnv;

@RunWith(RobolectricTestRunner.class)
public class StartAndTrackTest {

    @Test
    public void theProviderStartsTheSdkWithTheManifestKeyAndEventsReachTheServer() throws Exception {
        // Brings the server up before anything can send to it.
        SdkTestEnv.server();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("ai.solsavia.sdk.APP_KEY", SdkTestEnv.APP_KEY);

        // Creating the provider is what starts the SDK here. No init call is made by the test.
        Robolectric.buildContentProvider(EmProvider.class).create();
        Robolectric.buildActivity(Activity.class).setup();
        // Init completes off the test thread, so the test polls isInit until it is true.
        SdkTestEnv.await("init", () -> InitManager.getInstance().isInit());
        assertFalse(AnalyseManager.getInstance().getSSID().isEmpty());
        // A successful init is reported as its own "#sdk_init" event with "#init_code" 200.
        assertEquals(200, SdkTestEnv.awaitEvent("#sdk_init").getJSONObject("props").getInt("#init_code"));

        // The empty name and the '#' name are refused. In the third call only "#hidden" is
        // stripped, while "level" passes through.
        EmAnalytics.track("", new JSONObject());
        EmAnalytics.track("#level_up", new JSONObject());
        EmAnalytics.track("level_up", new JSONObject().put("level", 3).put("#hidden", 1));
        JSONObject event = SdkTestEnv.awaitEvent("level_up");
        assertEquals(3, event.getJSONObject("props").getInt("level"));
        assertFalse(event.getJSONObject("props").has("#hidden"));
        assertNull(SdkTestEnv.find("#level_up"));
        assertNull(SdkTestEnv.find(""));
        // Every request the server got is kept in order. The first one must carry a "uid" field.
        assertTrue(SdkTestEnv.server().getReceived().get(0).has("uid"));
        // Rows the server accepted are deleted.
        SdkTestEnv.await("empty store", () -> EventWriter.get().getDatabase().getOldestEvents(10) == null);
    }
}
