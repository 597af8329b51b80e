package ai.solsavia.push.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.push.EmPush;
import ai.solsavia.push.iam.model.InAppCampaign;
import ai.solsavia.testing.RecordingWebView;
import ai.solsavia.testing.SdkTestEnv;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class InAppSwitchTest {

    @Test
    public void theSwitchAndTheListenersAreThoseOfTheMessagesShown() throws Exception {
        SdkTestEnv.startSdk();
        List<String> calls = new ArrayList<>();
        InAppMessageListener listener = new InAppMessageListener() {
            @Override
            public void onInAppMessageShown(InAppCampaign campaign) {
                calls.add("shown " + campaign.getCampaignId());
            }

            @Override
            public void onInAppMessageDismissed(InAppCampaign campaign) {
                calls.add("dismissed " + campaign.getCampaignId());
            }
        };
        EmPush.registerInAppMessageListener(listener);
        EmPush.registerInAppMessageListener(listener);

        EmPush.setInAppMessageEnabled(false);
        assertFalse(EmPush.isInAppMessageEnabled());
        EmAnalytics.track("level_up", new JSONObject().put("level", 4));
        SdkTestEnv.awaitEvent("level_up");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(RecordingWebView.last());

        EmPush.setInAppMessageEnabled(true);
        assertTrue(EmPush.isInAppMessageEnabled());
        EmAnalytics.track("level_up", new JSONObject().put("level", 5));
        SdkTestEnv.await("message page", () -> RecordingWebView.last() != null
                && shadowOf(RecordingWebView.last()).getLastLoadDataWithBaseURL() != null);
        WebView page = RecordingWebView.last();
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://a.sdk.example/iam/");
        SdkTestEnv.await("shown", () -> calls.size() == 1);
        assertEquals(List.of("shown 12"), calls);

        EmPush.unregisterInAppMessageListener(listener);
        InAppMessageManager.Companion.getInstance().handleDismissed(false, 12);
        SdkTestEnv.awaitEvent("#iam_closed");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("shown 12"), calls);
    }
}
