/*
 * Shows the level_up message for campaign 12 and checks everything that follows from showing and
 * closing it. The #iam_shown props take the campaign id and name, plus the journey and trigger
 * ids, from the message; a journey_sub of 0 is left out. Showing writes the campaign's SP record
 * (total and day counts, last show time), the global last show time and the show count. It also
 * adds the campaign to CampaignManager's valid list, after which a later event carries 12 in
 * #push_cids. Closing through the page's close call tracks #iam_closed, and the listener hears
 * shown then dismissed on the main thread.
 */
package ai.solsavia.push.iam.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.core.db.CampaignManager;
import ai.solsavia.common.utils.SPUtils;
import ai.solsavia.push.EmPush;
import ai.solsavia.testing.InAppKit;
import ai.solsavia.testing.RecordingInAppListener;
import ai.solsavia.testing.RecordingWebView;
import ai.solsavia.testing.SdkTestEnv;

/**
 * Job 5: a shown message is tracked as #iam_shown, counted in SP and, with rh, recorded as a
 * campaign for later events; a closed one as #iam_closed; listeners hear both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class InAppReportingJobTest {

    @Test
    public void shownAndClosedAreTrackedCountedRecordedAndToldToListeners() throws Exception {
        SdkTestEnv.startSdk();
        RecordingInAppListener listener = new RecordingInAppListener();
        EmPush.registerInAppMessageListener(listener);
        // The exact show time is not known, so stored times are checked against a stamp taken
        // before tracking.
        long before = System.currentTimeMillis();

        // level_up: campaign 12, rh 24; its message carries journey 7, journey_sub 0, trigger 9.
        EmAnalytics.track("level_up", new JSONObject().put("level", 5));
        WebView page = InAppKit.awaitPage(1);
        InAppKit.finishLoading(page);

        JSONObject shown = SdkTestEnv.awaitEvent("#iam_shown").getJSONObject("props");
        assertEquals("12", shown.getString("#campaign_id"));
        assertEquals("Level up offer", shown.getString("#campaign_name"));
        assertEquals("7", shown.getString("#journey_id"));
        assertEquals("9", shown.getString("#trigger_id"));
        assertFalse(shown.has("#journey_sub_id"));
        JSONObject record = new JSONObject(SPUtils.getString("iam_campaign_info_12", ""));
        assertEquals(12, record.getLong("campaignId"));
        assertEquals(1, record.getInt("showCount"));
        assertEquals(1, record.getInt("dayShowCount"));
        assertTrue(record.getLong("lastShowTime") >= before);
        assertTrue(SPUtils.getLong("iam_last_show", 0) >= before);
        assertEquals(1, SPUtils.getInt("iam_show_count", 0));
        // The campaign reaches CampaignManager's valid list some time after the show, hence the
        // wait before the next event relies on it.
        SdkTestEnv.await("campaign 12 recorded", () -> CampaignManager.getValidCampaigns().contains(12L));
        assertEquals(Arrays.asList("shown 12 Level up offer"), listener.calls);

        EmAnalytics.track("after_message", null);
        assertEquals("12", SdkTestEnv.awaitEvent("after_message").getJSONObject("props").getJSONArray("#push_cids").getString(0));

        // A null callback name is allowed: the close still runs, and the page is simply not called
        // back.
        InAppKit.callFromPage(page, "close", null, null);
        InAppKit.idle();
        assertEquals("12", SdkTestEnv.awaitEvent("#iam_closed").getJSONObject("props").getString("#campaign_id"));
        assertEquals(Arrays.asList("shown 12 Level up offer", "dismissed 12 Level up offer"), listener.calls);
        assertTrue(listener.allOnMainThread);
    }
}
