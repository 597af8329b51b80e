/*
 * Checks registerPushToken. Empty or null tokens and a null type are ignored, and each valid token
 * is sent in a "#user_set" along with its type.
 */
package ai.solsavia.push;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ai.solsavia.testing.SdkTestEnv;

@RunWith(RobolectricTestRunner.class)
public class PushTokenManualTest {

    @Test
    public void aTokenTheAppRegistersReachesTheServerWithItsType() throws Exception {
        SdkTestEnv.startSdk();

        // None of the first three calls is expected to send anything, so exactly two tokens
        // arrive.
        EmPush.registerPushToken("", EmPush.PushType.FCM);
        EmPush.registerPushToken(null, EmPush.PushType.HMS);
        EmPush.registerPushToken("no-type", null);
        EmPush.registerPushToken("fcm-token-1", EmPush.PushType.FCM);
        EmPush.registerPushToken("hms-token-2", EmPush.PushType.HMS);

        // The tokens arrive in the order they were registered.
        List<JSONObject> tokens = PushTestEnv.awaitUserSet("#push_token", 2);
        assertEquals(2, tokens.size());
        assertEquals("fcm-token-1", tokens.get(0).getString("#push_token"));
        assertEquals("fcm", tokens.get(0).getString("#push_type"));
        assertEquals("hms-token-2", tokens.get(1).getString("#push_token"));
        // HMS is sent as the type "hps".
        assertEquals("hps", tokens.get(1).getString("#push_type"));
    }
}
