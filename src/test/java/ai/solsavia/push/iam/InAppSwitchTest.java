package ai.solsavia.push.iam;

import static org.junit.Assert.assertEquals;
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
    public void listenersRegisteredThroughEmPushHearOfTheMessagesShown() throws Exception {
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
        // The switch is shown stopping messages by jobs/InAppEnableJobTest; a listener registered
        // twice is told once.
        EmPush.registerInAppMessageListener(listener);
        EmPush.registerInAppMessageListener(listener);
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
