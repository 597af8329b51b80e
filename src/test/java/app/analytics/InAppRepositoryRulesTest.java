/*
 * Loads "iam" JSON configs into InAppRepository and checks what its campaign store keeps and which
 * campaigns an event triggers. The config, campaign and ids helpers build config objects and
 * reduce trigger results to campaign ids in order. Each test makes its own repository. The trigger
 * test also writes display history through SPUtils before calling getTriggerCampaigns, so the
 * repository's cap check reads that stored state.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ai.solsavia.common.utils.SPUtils;
import ai.solsavia.testing.SdkTestEnv;

/** How InAppRepository loads the "iam" config and picks the campaigns an event triggers. */
@RunWith(RobolectricTestRunner.class)
public class InAppRepositoryRulesTest {
    /**
     * REMOTE and LOCAL name the boolean second argument of loadConfig, so each call reads as the
     * source of the config.
     */
    private static final boolean REMOTE = true;
    private static final boolean LOCAL = false;

    @Before
    public void readDeviceIds() {
        // Runs before every test, so each test starts with the device ids that SdkTestEnv
        // prepares.
        SdkTestEnv.prepareDeviceIds();
    }

    /**
     * Builds a config with a delay, a campaign array under "cs" and an optional screen list under
     * "dndp". A null dndp leaves the key out, which lets a later remote load show that an absent
     * list keeps the earlier opt-out set.
     */
    private static JSONObject config(int delay, JSONArray dndp, JSONObject... campaigns) throws Exception {
        // Arrays.asList gives the JSONArray one element per campaign, and passing no campaigns
        // gives an empty "cs" array.
        JSONObject config = new JSONObject().put("delay", delay).put("cs", new JSONArray(java.util.Arrays.asList(campaigns)));
        if (dndp != null) {
            config.put("dndp", dndp);
        }
        return config;
    }

    /**
     * A minimal campaign has an id, the name "c" plus the id, and an event id, with no caps,
     * filters or priority. Callers add more keys with put on the returned object.
     */
    private static JSONObject campaign(long id, String eid) throws Exception {
        return new JSONObject().put("id", id).put("name", "c" + id).put("eid", eid);
    }

    /**
     * Keeps the list order, so the assertions also check the order in which getTriggerCampaigns
     * returns campaigns.
     */
    private static List<Long> ids(List<InAppCampaignEntity> campaigns) {
        List<Long> ids = new ArrayList<>();
        for (InAppCampaignEntity campaign : campaigns) {
            ids.add(campaign.getCampaignId());
        }
        return ids;
    }

    @Test
    public void aCampaignIsReadWithEveryField() throws Exception {
        InAppRepository repository = new InAppRepository();
        // One filter: property "level", operator "ge", values [3].
        JSONArray fs = new JSONArray().put(new JSONObject().put("prop", "level").put("op", "ge").put("vs", new JSONArray().put(3)));
        // The empty string in "dndp" is dropped, so the opt-out set holds only "a.Checkout".
        JSONObject config = new JSONObject().put("delay", 7).put("dndp", new JSONArray().put("a.Checkout").put(""))
                .put("cs", new JSONArray().put(new JSONObject().put("id", 12).put("name", "Offer").put("dCap", 3).put("delay", 60)
                        .put("iggd", 1).put("eid", "level_up").put("prio", 2).put("fo", "OR").put("fs", fs).put("rh", 24).put("iggdnd", 1)));
        repository.loadConfig(config, REMOTE);
        InAppConfigEntity store = repository.getCampaignStore();
        assertEquals(7, store.getDelay());
        assertEquals(Set.of("a.Checkout"), store.getInAppOptOut());
        assertTrue(store.getFromRemote());
        InAppCampaignEntity c = repository.getCampaign(12);
        assertEquals("Offer", c.getCampaignName());
        assertEquals(3, c.getDisplayCap());
        assertEquals(60, c.getDelay());
        assertEquals(1, c.getIggd());
        assertEquals("level_up", c.getEid());
        assertEquals(2, c.getPrio());
        assertEquals("OR", c.getFo());
        assertEquals(fs.toString(), c.getFs().toString());
        assertEquals(24, c.getRh());
        assertEquals(1, c.getIggdnd());
        // An id that is not in the config gives null.
        assertNull(repository.getCampaign(13));
        // The same campaign read again is equal, filters and all.
        InAppRepository again = new InAppRepository();
        // Reparsing the config's text gives the second repository an independent copy. Equal
        // entities and equal hash codes then show that equality compares the filter array's
        // content rather than its identity.
        again.loadConfig(new JSONObject(config.toString()), REMOTE);
        assertEquals(c, again.getCampaign(12));
        assertEquals(c.hashCode(), again.getCampaign(12).hashCode());
    }

    @Test
    public void aRemoteConfigReplacesALocalOneOnceAndNothingReplacesARemoteOne() throws Exception {
        InAppRepository repository = new InAppRepository();
        // A null config and an empty object both leave the repository marked as not loaded.
        repository.loadConfig(null, LOCAL);
        repository.loadConfig(new JSONObject(), LOCAL);
        assertFalse(repository.getHasLoadedConfig());

        // The first local config with campaigns is kept, and its screen "a.Old" becomes the
        // opt-out set.
        repository.loadConfig(config(3, new JSONArray().put("a.Old"), campaign(1, "e")), LOCAL);
        repository.loadConfig(config(4, null, campaign(2, "e")), LOCAL); // a second local one is ignored
        assertEquals(List.of(1L), ids(List.copyOf(repository.getCampaignStore().getCampaigns().values())));
        assertFalse(repository.getCampaignStore().getFromRemote());

        // A remote config without campaigns takes its delay but keeps the campaigns and the
        // blocked screens, and does not count as loaded from the server.
        repository.loadConfig(new JSONObject().put("delay", 0), REMOTE);
        assertFalse(repository.getCampaignStore().getFromRemote());
        assertEquals(List.of(1L), ids(List.copyOf(repository.getCampaignStore().getCampaigns().values())));
        assertEquals(Set.of("a.Old"), repository.getCampaignStore().getInAppOptOut());
        assertEquals(0, repository.getCampaignStore().getDelay());

        // The first remote config with campaigns replaces the local one. The later remote and
        // local configs are ignored, so campaign 5 and delay 9 remain. No "dndp" key is given, so
        // "a.Old" stays.
        repository.loadConfig(config(9, null, campaign(5, "e")), REMOTE);
        repository.loadConfig(config(8, null, campaign(6, "e")), REMOTE); // a second remote one is ignored
        repository.loadConfig(config(7, null, campaign(7, "e")), LOCAL);
        assertTrue(repository.getCampaignStore().getFromRemote());
        assertEquals(List.of(5L), ids(List.copyOf(repository.getCampaignStore().getCampaigns().values())));
        assertEquals(Set.of("a.Old"), repository.getCampaignStore().getInAppOptOut());
        assertEquals(9, repository.getCampaignStore().getDelay());
    }

    @Test
    public void campaignsWithoutAnEventAreSkippedAndALaterSameIdWins() throws Exception {
        InAppRepository repository = new InAppRepository();
        // Campaign 1 has an empty event, the string is not an object, and id 2 has no "eid", so
        // all three are skipped. The two id-3 entries share one map key, and the later "b"
        // overwrites "a". With no "delay" key, the delay is 0.
        repository.loadConfig(new JSONObject().put("cs", new JSONArray().put(campaign(1, "")).put("not an object")
                .put(new JSONObject().put("id", 2)).put(campaign(3, "a")).put(campaign(3, "b"))), REMOTE);
        assertEquals(Set.of(3L), repository.getCampaignStore().getCampaigns().keySet());
        assertEquals("b", repository.getCampaign(3).getEid());
        assertEquals(0, repository.getCampaignStore().getDelay());
    }

    @Test
    public void anEventTriggersTheCampaignsOfItsNameWithinCapsWhoseFiltersMatch() throws Exception {
        // Clears campaign 4's stored show record and the last-show time, so its daily cap of 1 is
        // unused when the first triggers are checked.
        SPUtils.putString("iam_campaign_info_4", "");
        SPUtils.putLong("iam_last_show", 0);
        InAppRepository repository = new InAppRepository();
        // The filter passes only when "level" is greater than 5.
        JSONArray bigLevel = new JSONArray().put(new JSONObject().put("prop", "level").put("op", "gt").put("vs", new JSONArray().put(5)));
        repository.loadConfig(config(0, null,
                campaign(1, "level_up"),
                campaign(2, "level_up").put("fo", "AND").put("fs", bigLevel),
                campaign(3, "purchase"),
                campaign(4, "level_up").put("dCap", 1).put("iggd", 1)), REMOTE);
        // With level 2, campaign 2 fails its filter because 2 > 5 is false, and campaign 3 listens
        // for "purchase", so only 1 and 4 remain.
        assertEquals(List.of(1L, 4L), ids(repository.getTriggerCampaigns("level_up", new JSONObject().put("level", 2))));
        // With level 9, campaign 2's filter passes, and the result follows config order: 1, 2, 4.
        assertEquals(List.of(1L, 2L, 4L), ids(repository.getTriggerCampaigns("level_up", new JSONObject().put("level", 9))));
        // Records one show of campaign 4 at the current time, which reaches its dCap of 1 and
        // drops it from the next result.
        SPUtils.putString("iam_campaign_info_4", new JSONObject().put("campaignId", 4).put("lastShowTime", System.currentTimeMillis())
                .put("dayShowCount", 1).toString());
        assertEquals(List.of(1L, 2L), ids(repository.getTriggerCampaigns("level_up", new JSONObject().put("level", 9))));
        // An event that no campaign listens for gives an empty list, even with null properties.
        assertTrue(repository.getTriggerCampaigns("logout", null).isEmpty());
        assertTrue(new InAppRepository().getTriggerCampaigns("level_up", null).isEmpty()); // nothing loaded
        // With an AND operator and no filters, evaluateTrigger reports a match.
        assertTrue(repository.evaluateTrigger("level_up", "AND", null, null));
    }
}
