/*
 * Shows one open_offer message (campaign 81) and sends it an iamClick bridge call for each action
 * type. The click helper idles after each call so started activities and listener calls are in
 * place before checking. Started intents are read one at a time off the shadow application's
 * queue, so the queue is drained first and each click is expected to start at most one activity,
 * in order. The test checks the listener's full call sequence, that every call came on the main
 * thread, and that five #iam_clicked events all carry campaign 81.
 */
package ai.solsavia.push.iam.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.push.EmPush;
import ai.solsavia.testing.InAppKit;
import ai.solsavia.testing.RecordingInAppListener;
import ai.solsavia.testing.RecordingWebView;
import ai.solsavia.testing.SdkTestEnv;

/**
 * Job 6: the page's iamClick with each action type: 0 a custom action for listeners, 1 a deep
 * link, 5 the app, 6 an activity by class, 7 the notification settings; each is tracked as
 * #iam_clicked and answered {"code":0}, and an unknown method is answered {"code":-1}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class InAppClickJobTest {

    /** The host app's launcher. */
    public static class LauncherActivity extends Activity {
    }

    @Test
    public void eachClickTypeDoesItsActionIsTrackedAndAnswered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, LauncherActivity.class);
        // Registers the activity and a MAIN/LAUNCHER filter for it so the package manager can
        // resolve it as the app's entry; the type 5 assertion compares against this component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        SdkTestEnv.startSdk(InAppKit.APP_KEY);
        RecordingInAppListener listener = new RecordingInAppListener();
        EmPush.registerInAppMessageListener(listener);
        EmAnalytics.track("open_offer", null);
        WebView page = InAppKit.awaitPage(1);
        InAppKit.finishLoading(page);
        ShadowApplication shadowApp = shadowOf(app);
        while (shadowApp.getNextStartedActivity() != null) {
            // earlier starts are not the clicks'
        }

        // kvs is a JSON string inside the param: its coupon pair reaches the listener's custom
        // action, and actId 3 becomes the action id.
        click(page, new JSONObject().put("type", 0).put("actId", 3).put("kvs", "{\"coupon\":\"SPRING\"}"), "c0");
        assertEquals("c0({\"code\":0})", InAppKit.lastScript(page));
        assertEquals("SPRING", listener.customActions.get(0).get("coupon"));
        assertEquals(3, listener.actions.get(0).getActionId());

        // For a deep link the url becomes the intent data and each kvs pair becomes a string
        // extra.
        click(page, new JSONObject().put("type", 1).put("url", "shop://sale").put("kvs", "{\"from\":\"iam\"}"), "c1");
        Intent deepLink = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, deepLink.getAction());
        assertEquals(Uri.parse("shop://sale"), deepLink.getData());
        assertEquals("iam", deepLink.getStringExtra("from"));

        click(page, new JSONObject().put("type", 5), "c5");
        assertEquals(launcher, shadowApp.getNextStartedActivity().getComponent());

        // Type 6 takes the activity's class name in url rather than a URI.
        click(page, new JSONObject().put("type", 6).put("url", InAppKit.CheckoutActivity.class.getName()), "c6");
        assertEquals(InAppKit.CheckoutActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());

        click(page, new JSONObject().put("type", 7), "c7");
        Intent settings = shadowApp.getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
        assertEquals("c7({\"code\":0})", InAppKit.lastScript(page));
        // Null here shows no click started more than one activity.
        assertNull(shadowApp.getNextStartedActivity());

        List<JSONObject> clicked = SdkTestEnv.awaitEvents("#iam_clicked", 5);
        assertEquals(5, clicked.size());
        for (JSONObject event : clicked) {
            assertEquals("81", event.getJSONObject("props").getString("#campaign_id"));
        }
        // Type 0 is heard as a click followed by a custom call; every other type as a click alone,
        // in click order after the shown call.
        assertEquals(List.of("shown 81 Offer", "clicked 81 0", "custom {coupon=SPRING}", "clicked 81 1", "clicked 81 5", "clicked 81 6", "clicked 81 7"),
                listener.calls);
        assertTrue(listener.allOnMainThread);

        // An unknown bridge method is answered code -1 and leaves the message on screen.
        InAppKit.callFromPage(page, "share", new JSONObject(), "c9");
        assertEquals("c9({\"code\":-1})", InAppKit.lastScript(page));
        assertTrue(page.isAttachedToWindow());
    }

    /**
     * Sends the action as the iamClick param with the given callback name, then idles so the
     * click's effects have run before the caller asserts.
     */
    private static void click(WebView page, JSONObject param, String cb) {
        InAppKit.callFromPage(page, "iamClick", param, cb);
        InAppKit.idle();
    }
}
