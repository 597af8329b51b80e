/*
 * Loads an InAppRepository with three campaigns and a global delay of 5, then writes show records
 * directly through SPUtils to test the caps. Before each test the records for campaigns 1 to 3 are
 * emptied and the last-show time is set to 0, and this happens before the repository loads. The
 * accessor from InAppCapUtils checks a campaign's own delay and daily count, while the
 * repository's canShowCampaign also applies the global gap.
 */
package app.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ai.solsavia.common.utils.SPUtils;

/**
 * The caps of in-app campaigns: the global gap between any two messages (config delay, minutes,
 * skipped with iggd 1), a campaign's own gap (its delay, seconds) and its cap per day (dCap).
 */
@RunWith(RobolectricTestRunner.class)
public class InAppCapRulesTest {
    private static final long MINUTE = 60_000L;
    private static final long DAY = 24 * 60 * MINUTE;

    private InAppRepository repository;

    @Before
    public void load() throws Exception {
        SPUtils.putString("iam_campaign_info_1", "");
        SPUtils.putString("iam_campaign_info_2", "");
        SPUtils.putString("iam_campaign_info_3", "");
        SPUtils.putLong("iam_last_show", 0);
        repository = new InAppRepository();
        repository.loadConfig(new JSONObject().put("delay", 5).put("cs", new JSONArray()
                .put(campaign(1, 30, 0, 0))   // 30 s apart
                .put(campaign(2, 0, 2, 0))    // twice a day
                .put(campaign(3, 0, 0, 1))), true); // no global gap
    }

    private static JSONObject campaign(long id, int delay, int dCap, int iggd) throws Exception {
        return new JSONObject().put("id", id).put("name", "c" + id).put("eid", "e").put("delay", delay)
                .put("dCap", dCap).put("iggd", iggd);
    }

    /**
     * Writes a show record as JSON under iam_campaign_info_ followed by the id; showCount is 9 in
     * every record, so only lastShowTime and dayShowCount vary.
     */
    private static void shown(long id, long at, int today) throws Exception {
        SPUtils.putString("iam_campaign_info_" + id, new JSONObject().put("campaignId", id).put("showCount", 9)
                .put("lastShowTime", at).put("dayShowCount", today).toString());
    }

    private boolean campaignCap(long id) {
        return InAppCapUtils.INSTANCE.getAccessor().canShowCampaign(repository.getCampaign(id));
    }

    @Test
    public void aCampaignWaitsItsDelayAfterItsLastShow() throws Exception {
        long now = System.currentTimeMillis();
        assertTrue(campaignCap(1)); // never shown
        shown(1, now - 20_000, 1);
        // A show 20 s ago is within campaign 1's 30 s delay; 40 s ago is past it.
        assertFalse(campaignCap(1));
        shown(1, now - 40_000, 1);
        assertTrue(campaignCap(1));
        shown(3, now, 50); // delay 0 and dCap 0: no limit
        assertTrue(campaignCap(3));
        SPUtils.putString("iam_campaign_info_1", "not json"); // a broken record is no record
        assertTrue(campaignCap(1));
    }

    @Test
    public void aCampaignShowsAtMostDCapTimesADay() throws Exception {
        long now = System.currentTimeMillis();
        shown(2, now - 1000, 1);
        assertTrue(campaignCap(2));
        shown(2, now - 1000, 2);
        // Two shows today reach dCap 2; one show does not.
        assertFalse(campaignCap(2));
        shown(2, now - 2 * DAY, 2); // yesterday's count does not count today
        assertTrue(campaignCap(2));
        // isSameDay tells whether a time falls on today, which decides whether dayShowCount still
        // counts.
        assertTrue(InAppCapUtils.INSTANCE.getAccessor().isSameDay(now));
        assertFalse(InAppCapUtils.INSTANCE.getAccessor().isSameDay(now - 2 * DAY));
    }

    @Test
    public void anyMessageWaitsTheGlobalGapUnlessItsCampaignIgnoresIt() throws Exception {
        long now = System.currentTimeMillis();
        assertTrue(repository.canShowCampaign(repository.getCampaign(1))); // nothing shown yet
        SPUtils.putLong("iam_last_show", now - 4 * MINUTE);
        // Four minutes since any message is under the global 5 minutes, so campaigns 1 and 2 wait
        // while campaign 3, with iggd 1, does not; at six minutes campaign 1 passes.
        assertFalse(repository.canShowCampaign(repository.getCampaign(1)));
        assertFalse(repository.canShowCampaign(repository.getCampaign(2)));
        assertTrue(repository.canShowCampaign(repository.getCampaign(3)));
        SPUtils.putLong("iam_last_show", now - 6 * MINUTE);
        assertTrue(repository.canShowCampaign(repository.getCampaign(1)));
        // The global gap passed, the campaign's own cap still applies.
        shown(2, now - 6 * MINUTE, 2);
        assertFalse(repository.canShowCampaign(repository.getCampaign(2)));

        InAppRepository noGap = new InAppRepository();
        // A config without a delay has no global gap, so a show 1000 ms ago blocks nothing.
        noGap.loadConfig(new JSONObject().put("cs", new JSONArray().put(campaign(1, 0, 0, 0))), true);
        SPUtils.putLong("iam_last_show", now - 1000);
        assertTrue(noGap.canShowCampaign(noGap.getCampaign(1)));
    }
}
