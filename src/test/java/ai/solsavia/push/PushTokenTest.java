/*
 * Checks that when the SDK starts with no Firebase token, the Huawei push token is sent to the
 * server in a user-set call. The test starts the test server and sets the app key meta-data. It
 * then creates the provider and an activity, waits for init, and compares the token fetched from
 * HmsInstanceId with the #push_token and #push_type "hps" values sent.
 */
package ai.solsavia.push;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.huawei.hms.aaid.HmsInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ai.solsavia.analyse.core.InitManager;
import ai.solsavia.sdk.EmProvider;
import ai.solsavia.testing.SdkTestEnv;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    @Test
    public void atStartWithNoFirebaseTokenTheHuaweiTokenReachesTheServer() throws Exception {
        SdkTestEnv.server();
        PushTestEnv.putMetaData("ai.solsavia.sdk.APP_KEY", SdkTestEnv.APP_KEY);

        Robolectric.buildContentProvider(EmProvider.class).create();
        Robolectric.buildActivity(Activity.class).setup();
        // The token checks below start from a finished init, so they never look at a half-started
        // SDK.
        SdkTestEnv.await("init", () -> InitManager.getInstance().isInit());

        // Offline and with no Firebase project FCM gives no token; the app id is the test asset
        // agconnect-services.json's.
        String hmsToken = HmsInstanceId.getInstance(PushTestEnv.app()).getToken("107654321", "HCM");
        JSONObject props = PushTestEnv.awaitUserSet("#push_token", 1).get(0);
        assertEquals(hmsToken, props.getString("#push_token"));
        assertEquals("hps", props.getString("#push_type"));
    }
}
