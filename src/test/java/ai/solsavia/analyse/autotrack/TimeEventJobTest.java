package ai.solsavia.analyse.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.testing.SdkTestEnv;

/** Job 9: timeEvent starts a timer that the next event of that name reports as #duration. */
@RunWith(RobolectricTestRunner.class)
public class TimeEventJobTest {

    @Test
    public void theNextEventOfATimedNameCarriesTheSecondsSinceTimeEvent() throws Exception {
        SdkTestEnv.startSdk();

        EmAnalytics.timeEvent("level_done");
        TrackEnv.advance(Duration.ofMillis(2500));
        EmAnalytics.track("level_done", new JSONObject().put("level", 3).put("#duration", 99));
        // The timer is used up: the same event again has no duration.
        EmAnalytics.track("level_done", new JSONObject().put("level", 4));
        TrackEnv.sync("marker");

        JSONObject first = TrackEnv.props("level_done").get(0);
        assertEquals(3, first.getInt("level"));
        assertEquals(2.5, first.getDouble("#duration"), 0.001);
        JSONObject second = TrackEnv.props("level_done").get(1);
        assertFalse(second.has("#duration"));
    }
}
