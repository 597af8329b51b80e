package ai.solsavia.push.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.testing.RecordingWebView;
import ai.solsavia.testing.SdkTestEnv;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class InAppJoinTest {

    @Test
    public void anEventMatchingACampaignShowsItsMessageOnTheCurrentActivity() throws Exception {
        ActivityController<Activity> activity = SdkTestEnv.startSdk();

        EmAnalytics.track("level_up", new JSONObject().put("level", 4));

        SdkTestEnv.await("message page", () -> RecordingWebView.last() != null
                && shadowOf(RecordingWebView.last()).getLastLoadDataWithBaseURL() != null);
        WebView page = RecordingWebView.last();
        assertEquals("https://a.sdk.example/iam/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        // The shadow WebView never finishes a load by itself, so the test calls onPageFinished
        // through the client the SDK installed; the attach wait below depends on it.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://a.sdk.example/iam/");
        SdkTestEnv.await("message on screen", () -> page.isAttachedToWindow());

        View root = activity.get().getWindow().getDecorView().getRootView();
        // The page sits inside a wrapping view, and that wrapper is added straight to the decor
        // root, not to the activity's content view.
        assertSame(root, ((View) page.getParent()).getParent());
        assertEquals("12", SdkTestEnv.awaitEvent("#iam_shown").getJSONObject("props").getString("#campaign_id"));
    }
}
