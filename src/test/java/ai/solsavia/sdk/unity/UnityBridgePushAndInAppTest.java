/*
 * Drives the bridge's push, in-app and attribution-sync calls from the game side. Each result is
 * checked on the server's received events, on Robolectric's shadows or on the game's listener. The
 * SDK is started only by the first test that finds InitManager uninitialised, and that test keeps
 * its activity for the ones after it. The game's listeners are bridge interfaces that receive JSON
 * text, and pushCalls and inAppCalls each reset their listener with the no-argument setter at the
 * end.
 */
package ai.solsavia.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerStandIn;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.core.InitManager;
import ai.solsavia.testing.InAppKit;
import ai.solsavia.testing.RecordingWebView;
import ai.solsavia.testing.SdkTestEnv;
import app.analytics.ApplicationRef;

/** A Unity game's push, in-app and data-sync calls through the bridge, with answers as JSON text. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UnityBridgePushAndInAppTest {
    /**
     * This is static so that the activity from the one startSdk call stays reachable in later
     * tests, which skip the start. pushCalls restores it as UnityPlayer.currentActivity.
     */
    private static ActivityController<Activity> activity;

    @Before
    public void start() {
        // The SDK keeps the first test's Application; this test's is the one Robolectric watches.
        ApplicationRef.applicationRef = new SoftReference<>(RuntimeEnvironment.getApplication());
        // Only a test that finds the SDK uninitialised starts it and records the activity it
        // returns.
        if (!InitManager.getInstance().isInit()) {
            activity = SdkTestEnv.startSdk();
        }
    }

    @Test
    public void pushCalls() throws Exception {
        EmSDKBridge.registerPushToken("fcm-token", EmSDKBridge.TYPE_FCM);
        // Passing a second name makes awaitEvent wait for a #user_set that carries #push_token. A
        // TYPE_FCM token must be sent with #push_type "fcm".
        assertEquals("fcm", SdkTestEnv.awaitEvent("#user_set", "#push_token").getJSONObject("props").getString("#push_type"));
        EmSDKBridge.registerPushToken("hms-token", EmSDKBridge.TYPE_HMS);
        // The second token may still sit in the SDK's queue, so each poll flushes and then
        // rechecks the #user_set that find returns. TYPE_HMS is expected to be sent as "hps".
        SdkTestEnv.await("hms token", () -> {
            EmAnalytics.flush();
            return "hps".equals(SdkTestEnv.find("#user_set", "#push_token").getJSONObject("props").getString("#push_type"));
        });

        // The permission must read as granted here. The request must call back synchronously with
        // true, because the list is checked right after the call.
        assertTrue(EmSDKBridge.isNotificationPermissionGranted());
        List<Boolean> answers = new ArrayList<>();
        EmSDKBridge.requestNotificationPermission(false, answers::add);
        assertEquals(List.of(true), answers);
        // With no current activity the rationale query must answer false rather than throw. With
        // the activity restored it is still false.
        UnityPlayer.currentActivity = null;
        assertFalse(EmSDKBridge.showNotificationPermissionRationale());
        UnityPlayer.currentActivity = activity.get();
        assertFalse(EmSDKBridge.showNotificationPermissionRationale());
        // The settings screen opens as an activity start. Robolectric records that start on the
        // application, so its intent action can be read back.
        EmSDKBridge.navigateNotificationSettings();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        List<String> received = new ArrayList<>();
        EmSDKBridge.setPushMessageListener(new EmSDKBridge.IPushMessageListener() {
            public void onNotificationReceived(String message) {
                received.add(message);
            }

            public void onSilentNotificationReceived(String message) {
            }

            public void onNotificationClicked(String message) {
            }

            public void onNotificationDismissed(String message, boolean isClearAll) {
            }

            public void handleCustomAction(String actionId) {
            }
        });
        // The message is held as a JSON string under one top-level key, not as a nested object.
        // isEmPushMessage must accept this shape and reject an empty object.
        String push = new JSONObject().put("SolsaVia", new JSONObject().put("campaign_id", 8).put("title", "Reward").toString()).toString();
        assertTrue(EmSDKBridge.isEmPushMessage(push));
        assertFalse(EmSDKBridge.isEmPushMessage("{}"));
        EmSDKBridge.handleRemoteMessage(push);
        // The listener is called asynchronously, so the test waits. The listener receives the
        // inner message as JSON text, and title is read from that text.
        SdkTestEnv.await("push listener", () -> !received.isEmpty());
        assertEquals("Reward", new JSONObject(received.get(0)).getString("title"));
        EmSDKBridge.setPushMessageListener();
    }

    @Test
    public void inAppCalls() throws Exception {
        // Turning messages off and then on checks that both states read back. It also leaves
        // messages enabled for the trigger below.
        EmSDKBridge.setInAppMessageEnabled(false);
        assertFalse(EmSDKBridge.isInAppMessageEnabled());
        EmSDKBridge.setInAppMessageEnabled(true);
        assertTrue(EmSDKBridge.isInAppMessageEnabled());

        List<String> calls = new ArrayList<>();
        EmSDKBridge.setInAppMessageListener(new EmSDKBridge.IInAppMessageListener() {
            public void onInAppMessageShown(String message) {
                calls.add("shown " + message);
            }

            public void onInAppMessageDismissed(String message) {
            }

            public void onInAppMessageClicked(String message, String action) {
                calls.add("clicked " + message);
                calls.add(action);
            }

            public void handleInAppMessageCustomAction(String actionId) {
            }
        });
        // Tracking level_up is expected to bring up a message page, and awaitPage(1) waits until
        // the first recorded WebView has been given its page.
        EmAnalytics.track("level_up", new JSONObject().put("level", 5));
        WebView page = InAppKit.awaitPage(1);
        // The WebView runs no script here, so the page's side is simulated. First onPageFinished
        // goes through the controller's client, then an iamClick call goes to EmJsBridge, and idle
        // runs the main-thread work these queue.
        InAppKit.finishLoading(page);
        InAppKit.callFromPage(page, "iamClick", new JSONObject().put("type", 1).put("url", "game://shop").put("actId", 3), null);
        InAppKit.idle();

        // The listener gets the campaign as JSON text holding id and name, first for shown and
        // then for clicked.
        String campaign = "{\"id\":12,\"name\":\"Level up offer\"}";
        assertEquals("shown " + campaign, calls.get(0));
        assertEquals("clicked " + campaign, calls.get(1));
        // The action arrives as separate JSON text, in which the page's actId appears as id next
        // to type and url.
        JSONObject action = new JSONObject(calls.get(2));
        assertEquals(3, action.getInt("id"));
        assertEquals(1, action.getInt("type"));
        assertEquals("game://shop", action.getString("url"));
        EmSDKBridge.setInAppMessageListener();
    }

    @Test
    public void thirdPartyDataSyncFromJson() throws Exception {
        // Type 1 with a dev key: the key must be handed on in the attribution SDK's additional
        // data, next to this SDK's own app key under appKey.
        EmSDKBridge.enableThirdPartyDataSync(1, new JSONObject("{\"af_dev_key\":\"k1\"}"));
        assertEquals("k1", AppsFlyerStandIn.additionalData().get("af_dev_key"));
        assertEquals(SdkTestEnv.APP_KEY, AppsFlyerStandIn.additionalData().get("appKey"));

        // Conversion data in the attribution SDK's field names must become #utm_ user properties:
        // media_source becomes #utm_source and campaign becomes #utm_campaign, tagged with #mmp
        // "af".
        EmSDKBridge.enableConversionDataSync(1, new JSONObject("{\"af_status\":\"Non-organic\",\"media_source\":\"fb\",\"campaign\":\"spring\"}"));
        JSONObject utm = SdkTestEnv.awaitEvent("#user_set", "#utm_source").getJSONObject("props");
        assertEquals("fb", utm.getString("#utm_source"));
        assertEquals("spring", utm.getString("#utm_campaign"));
        assertEquals("af", utm.getString("#mmp"));
    }
}
