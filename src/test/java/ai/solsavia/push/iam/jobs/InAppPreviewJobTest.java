package ai.solsavia.push.iam.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.common.utils.SPUtils;
import ai.solsavia.push.EmPush;
import ai.solsavia.testing.InAppKit;
import ai.solsavia.testing.RecordingInAppListener;
import ai.solsavia.testing.RecordingWebView;
import ai.solsavia.testing.SdkTestEnv;
import app.analytics.InAppRepository;

/**
 * Job 7: a preview fetched from /iam/preview shows as a test message: past every cap, with no
 * tracking and no counting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class InAppPreviewJobTest {

    @Test
    public void aPreviewShowsPastTheCapsWithoutTrackingOrCounting() throws Exception {
        SdkTestEnv.startSdk();
        RecordingInAppListener listener = new RecordingInAppListener();
        EmPush.registerInAppMessageListener(listener);
        // Campaign 12 has used up today's cap of 3 just now.
        long now = System.currentTimeMillis();
        SPUtils.putString("iam_campaign_info_12", new JSONObject().put("campaignId", 12).put("showCount", 3)
                .put("lastShowTime", now).put("dayShowCount", 3).toString());
        SPUtils.putLong("iam_last_show", now);

        new InAppRepository().requestPreview("12");
        WebView page = InAppKit.awaitPage(1);
        JSONObject request = InAppKit.requests().get(0);
        assertEquals("GET", request.getString("method"));
        assertEquals("/iam/preview", request.getString("path"));
        assertEquals("id=12", request.getString("query"));
        assertEquals("https://a.sdk.example/iam/", InAppKit.baseUrl(page));
        InAppKit.finishLoading(page);
        assertTrue(page.isAttachedToWindow());
        InAppKit.pressBack(page);
        InAppKit.idle();

        // A second preview of the same campaign right after the first checks that showing a
        // preview adds nothing that would cap the next one.
        new InAppRepository().requestPreview("12");
        WebView again = InAppKit.awaitPage(2);
        InAppKit.finishLoading(again);
        assertTrue(again.isAttachedToWindow());

        assertEquals(List.of("shown 12 ", "dismissed 12 ", "shown 12 "), listener.calls);
        assertEquals(3, new JSONObject(SPUtils.getString("iam_campaign_info_12", "")).getInt("dayShowCount"));
        assertEquals(now, SPUtils.getLong("iam_last_show", 0));
        assertEquals(0, SPUtils.getInt("iam_show_count", 0));
        // Waiting for one more tracked event gives any earlier event time to be recorded, so the
        // null lookups below mean none was tracked.
        EmAnalytics.track("after_preview", null);
        SdkTestEnv.awaitEvent("after_preview");
        assertNull(SdkTestEnv.find("#iam_shown"));
        assertNull(SdkTestEnv.find("#iam_closed"));
    }
}
