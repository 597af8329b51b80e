/*
 * Checks how InitConfig.initFormat reads an init JSON into its fields, and how
 * InitManager.applyConfig passes the parsed values to the session and upload-batch code. The first
 * two tests feed full and sparse JSON and check each getter, its fallback and the null result for
 * unparsable text. The third checks the atk bit mask through isAutoTrack. The fourth applies two
 * configs one after the other and reads back SessionManager, EventWriter and SPUtils, so its
 * second half depends on the state its first half left behind. Robolectric runs it so the Android
 * classes these parts use are present.
 */
package ai.solsavia.analyse.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ai.solsavia.analyse.EmAnalytics.AutoTrackEventType;
import ai.solsavia.analyse.core.InitManager;
import ai.solsavia.analyse.core.db.EventWriter;
import ai.solsavia.common.utils.SPUtils;
import app.analytics.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class InitConfigRulesTest {

    @Test
    public void everyFieldIsReadFromItsOwnKey() {
        // Every key carries a distinct value, so each assertion below can only pass if its field
        // is read from its own key and not from a sibling's.
        String json = "{\"d\":1,\"ssid\":\"s-1\",\"atk\":47,\"atkf\":1,\"sesc\":{\"idle\":45,\"quiet\":3},"
                + "\"ci\":120,\"ab\":{\"ci\":300},\"evc\":{\"mn\":20,\"ci\":15},\"iam\":{\"delay\":2}}";
        // The second argument is true here, and with it isRemoteCache() reads false, as the last
        // check shows.
        InitConfig config = InitConfig.initFormat(json, true);

        assertEquals(1, config.debug);
        assertEquals("s-1", config.getSSID());
        assertEquals(47L, config.getAutoTrackEvents());
        assertTrue(config.isAutoTrackByServer());
        assertEquals(45, config.idle);
        assertEquals(3, config.quiet);
        // Three keys named ci: the top one, A/B's and the event batch's.
        assertEquals(120, config.getFetchInterval());
        assertEquals(300, config.getABFetchInterval());
        assertEquals(15, config.ci);
        assertEquals(20, config.mn);
        // iamConfig keeps the iam object as JSON, so its inner keys are read with optInt.
        assertEquals(2, config.iamConfig.optInt("delay"));
        // originalString holds the input text unchanged.
        assertEquals(json, config.originalString);
        assertFalse(config.isRemoteCache());
    }

    @Test
    public void missingFieldsFallBackAndBrokenJsonGivesNothing() {
        InitConfig config = InitConfig.initFormat("{\"atkf\":2,\"ci\":5,\"ab\":{\"ci\":9}}", false);
        // A missing ssid reads as an empty string, not null.
        assertEquals("", config.getSSID());
        // A missing atk gives a mask of 0.
        assertEquals(0L, config.getAutoTrackEvents());
        // Only atkf 1 hands auto-tracking to the server.
        assertFalse(config.isAutoTrackByServer());
        // Intervals under ten seconds become 600.
        assertEquals(600, config.getFetchInterval());
        // A/B's ci of 9 is also below ten, so it reads 600 as well.
        assertEquals(600, config.getABFetchInterval());
        // With no iam key the object stays null.
        assertNull(config.iamConfig);
        // A mask of 0 allows no type, install included.
        assertFalse(config.isAutoTrack(AutoTrackEventType.TRACK_INSTALL));

        // Text that is not JSON, and the empty string, give null instead of a config, so callers
        // must check for null.
        assertNull(InitConfig.initFormat("not json", true));
        assertNull(InitConfig.initFormat("", true));
    }

    @Test
    public void theAtkMaskAllowsATypeOnlyWhenAllItsBitsAreSet() {
        // 47 = install 1 + lifecycle 2 + screen view 4 + click 8 + crash 32.
        InitConfig config = InitConfig.initFormat("{\"atk\":47}", true);
        for (AutoTrackEventType type : new AutoTrackEventType[]{AutoTrackEventType.TRACK_INSTALL,
                AutoTrackEventType.TRACK_LIFECYCLE, AutoTrackEventType.TRACK_SCREEN_VIEW,
                AutoTrackEventType.TRACK_CLICK, AutoTrackEventType.TRACK_CRASH}) {
            // Each type is checked both as an enum and by its int value, and both paths must
            // agree.
            assertTrue(type.name(), config.isAutoTrack(type));
            assertTrue(type.name(), config.isAutoTrack(type.value()));
        }
        // TRACK_NONE is refused even though the mask is not zero, and a null type is refused
        // without throwing.
        assertFalse(config.isAutoTrack(AutoTrackEventType.TRACK_NONE));
        assertFalse(config.isAutoTrack((AutoTrackEventType) null));
        // 16 is the one bit missing from 47 (32 + 8 + 4 + 2 + 1), so it is refused.
        assertFalse(config.isAutoTrack(16));
        // Lifecycle + click together: both bits set.
        assertTrue(config.isAutoTrack(2 | 8));
        // 8 | 16 is 24; bit 8 is set but 16 is not, so the pair is refused as a whole.
        assertFalse(config.isAutoTrack(8 | 16));

        InitConfig six = InitConfig.initFormat("{\"atk\":6}", true);
        assertTrue(six.isAutoTrack(AutoTrackEventType.TRACK_LIFECYCLE));
        // 6 holds bits 2 and 4; 3 needs bits 1 and 2, and bit 1 is missing, so it is refused.
        assertFalse(six.isAutoTrack(3));
        // -1 has every bit set in two's complement, yet click is refused for it.
        assertFalse(InitConfig.initFormat("{\"atk\":-1}", true).isAutoTrack(AutoTrackEventType.TRACK_CLICK));
    }

    @Test
    public void applyingAConfigSetsTheSessionTimeoutAndTheUploadBatch() {
        // idle is in seconds and becomes milliseconds, so 45 gives 45_000. evc's mn sets the batch
        // size, and its ci, also in seconds, sets the flush interval, so 15 gives 15_000 ms. Both
        // batch values are also written to SPUtils under flush_bulk_size and flush_bulk_interval.
        InitManager.getInstance().applyConfig(InitConfig.initFormat("{\"sesc\":{\"idle\":45},\"evc\":{\"mn\":20,\"ci\":15}}", true));
        assertEquals(45_000L, SessionManager.getInstance().sessionTimeoutMs);
        assertEquals(20, EventWriter.get().getFlushBulkSize());
        assertEquals(15_000, EventWriter.get().getFlushBulkInterval());
        assertEquals(20, SPUtils.getInt("flush_bulk_size", 0));
        assertEquals(15_000, SPUtils.getInt("flush_bulk_interval", 0));

        // No usable values: the session timeout stays, the batch falls back to 5 events / 5 s.
        InitManager.getInstance().applyConfig(InitConfig.initFormat("{}", true));
        // The timeout still reads 45_000 from the call before, so a config without sesc leaves it
        // as it was; SessionManager is a singleton, so the order of these two steps matters.
        assertEquals(45_000L, SessionManager.getInstance().sessionTimeoutMs);
        assertEquals(5, EventWriter.get().getFlushBulkSize());
        assertEquals(5_000, EventWriter.get().getFlushBulkInterval());
    }
}
