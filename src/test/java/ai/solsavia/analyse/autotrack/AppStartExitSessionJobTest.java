/*
 * Follows one activity through foreground and background with time moved forward and checks
 * "#app_start", "#app_exit" and the session id of the requests. The timeline runs as follows: 5 s
 * in front gives an exit duration of 5. Then 10 s away resumes with "#resume_from_background" 1 in
 * the same session. Then 3 s in front, and 40 s away, longer than the 30 s idle time, gives a new
 * "sid".
 */
package ai.solsavia.analyse.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.core.InitManager;
import ai.solsavia.common.LifecycleManager;
import ai.solsavia.common.utils.ContextUtils;
import ai.solsavia.common.utils.SPUtils;
import ai.solsavia.testing.SdkTestEnv;

/**
 * Job 3: #app_start when the app comes to the front, #app_exit with the time in front when it
 * leaves, and a new session (the requests' sid) after more than the idle time (30 s) away.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartExitSessionJobTest {

    @Test
    public void startsExitsAndANewSessionAfterTheIdleTime() throws Exception {
        SdkTestEnv.server();
        // A returning app: the last launch's init config is cached, so the first start is tracked.
        SPUtils.putString("em_init_config", "{\"atk\":47,\"atkf\":1,\"sesc\":{\"idle\":30}}");
        // Registered before the activity is built, so its first resume is seen as the app coming
        // to the front.
        LifecycleManager.registerLifecycleCallback(ContextUtils.getApplication());
        EmAnalytics.init(SdkTestEnv.APP_KEY);
        // The launch intent's data is reported in "#start_reason" as a JSON string whose "url" is
        // the link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/3"));
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class, link).setup();
        SdkTestEnv.await("init", () -> InitManager.getInstance().isInit());

        JSONObject launch = SdkTestEnv.awaitEvent("#app_start");
        assertEquals(0, launch.getJSONObject("props").getInt("#resume_from_background"));
        assertEquals("game://level/3",
                new JSONObject(launch.getJSONObject("props").getString("#start_reason")).getString("url"));
        // The first launch has no earlier stay in the background to measure.
        assertFalse(launch.getJSONObject("props").has("#background_duration"));

        TrackEnv.advance(Duration.ofSeconds(5));
        app.pause().stop();
        JSONObject exit = SdkTestEnv.awaitEvent("#app_exit");
        assertEquals(5.0, exit.getJSONObject("props").getDouble("#duration"), 0.5);

        // Back after 10 s: the same session.
        TrackEnv.advance(Duration.ofSeconds(10));
        app.restart().resume();
        // awaitCount waits for at least this many events and returns their props. Index 1 is the
        // second start.
        List<JSONObject> starts = TrackEnv.awaitCount("#app_start", 2);
        assertEquals(1, starts.get(1).getInt("#resume_from_background"));
        assertEquals(10.0, starts.get(1).getDouble("#background_duration"), 0.5);
        // batchOf returns the request that carried the event. Its "sid" is compared across starts.
        String firstSession = TrackEnv.batchOf(launch).getString("sid");
        assertEquals(firstSession, TrackEnv.batchOf(TrackEnv.all("#app_start").get(1)).getString("sid"));

        // Back after 40 s: a new session.
        TrackEnv.advance(Duration.ofSeconds(3));
        app.pause().stop();
        TrackEnv.awaitCount("#app_exit", 2);
        assertEquals(3.0, TrackEnv.props("#app_exit").get(1).getDouble("#duration"), 0.5);
        // Forty seconds away exceeds the 30 s idle time, so the next start must carry a different
        // "sid".
        TrackEnv.advance(Duration.ofSeconds(40));
        app.restart().resume();
        starts = TrackEnv.awaitCount("#app_start", 3);
        assertEquals(40.0, starts.get(2).getDouble("#background_duration"), 0.5);
        assertNotEquals(firstSession, TrackEnv.batchOf(TrackEnv.all("#app_start").get(2)).getString("sid"));
    }
}
