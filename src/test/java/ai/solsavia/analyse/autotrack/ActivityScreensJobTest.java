/*
 * Uses four activities to cover how a screen is named or skipped. HomeActivity supplies its URL
 * and properties through ScreenAutoTracker, DetailActivity through an annotation, SplashActivity
 * is annotated to be ignored, and DebugActivity is ignored at runtime. They are resumed and paused
 * in turn, with time moved forward through TrackEnv.advance. TrackEnv.sync with a marker marks the
 * point after which the events are read back and matched by property value.
 */
package ai.solsavia.analyse.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

import ai.solsavia.analyse.AutoTrackAppViewScreenUrl;
import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.IgnoreTrackAppViewScreen;
import ai.solsavia.analyse.ScreenAutoTracker;
import ai.solsavia.testing.SdkTestEnv;

/** Job 4: activity screens give #app_page_view on resume and #app_page_leave on pause. */
@RunWith(RobolectricTestRunner.class)
public class ActivityScreensJobTest {

    /**
     * getScreenUrl becomes "#url". The keys from getTrackProperties are added to both the view and
     * the leave event of this screen.
     */
    public static class HomeActivity extends Activity implements ScreenAutoTracker {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The activity title becomes "#title" on both the view and the leave event.
            setTitle("Home");
        }

        @Override
        public String getScreenUrl() {
            return "app://home";
        }

        @Override
        public JSONObject getTrackProperties() {
            try {
                return new JSONObject().put("tab", "featured");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The annotation's url becomes this screen's "#url" without the class implementing any
     * interface.
     */
    @AutoTrackAppViewScreenUrl(url = "app://detail")
    public static class DetailActivity extends Activity {
    }

    /**
     * Produces neither a view nor a leave event.
     */
    @IgnoreTrackAppViewScreen
    public static class SplashActivity extends Activity {
    }

    /**
     * Has no annotation; it is skipped only because the test passes it to ignoreAutoTrackScreens.
     */
    public static class DebugActivity extends Activity {
    }

    @Test
    public void screensAreTrackedWithUrlReferrerNameAndTitleUnlessIgnored() throws Exception {
        SdkTestEnv.startSdk();
        EmAnalytics.ignoreAutoTrackScreens(Collections.singletonList(DebugActivity.class));

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Two seconds between resume and pause give a leave "#duration" near 2.0, checked with a
        // tolerance of 0.5.
        TrackEnv.advance(Duration.ofSeconds(2));
        home.pause();
        // Detail resumes right after Home pauses, so Home's URL becomes Detail's "#referrer".
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class).setup();
        detail.pause();
        Robolectric.buildActivity(SplashActivity.class).setup().pause();
        Robolectric.buildActivity(DebugActivity.class).setup().pause();
        TrackEnv.sync("marker");

        // withProp returns the props of the event with this name whose property equals the value,
        // or null if there is none.
        JSONObject homeView = TrackEnv.withProp("#app_page_view", "#url", "app://home");
        assertEquals(HomeActivity.class.getCanonicalName(), homeView.getString("#screen_name"));
        assertEquals("Home", homeView.getString("#title"));
        assertEquals("featured", homeView.getString("tab"));
        JSONObject homeLeave = TrackEnv.withProp("#app_page_leave", "#url", "app://home");
        assertEquals(2.0, homeLeave.getDouble("#duration"), 0.5);
        assertEquals("Home", homeLeave.getString("#title"));
        assertEquals("featured", homeLeave.getString("tab"));

        JSONObject detailView = TrackEnv.withProp("#app_page_view", "#url", "app://detail");
        assertEquals("app://home", detailView.getString("#referrer"));
        assertEquals(DetailActivity.class.getCanonicalName(), detailView.getString("#screen_name"));
        // Paused at once: a stay under 0.05 s sends no leave.
        assertNull(TrackEnv.withProp("#app_page_leave", "#url", "app://detail"));

        assertNull(TrackEnv.withProp("#app_page_view", "#screen_name", SplashActivity.class.getCanonicalName()));
        assertNull(TrackEnv.withProp("#app_page_view", "#screen_name", DebugActivity.class.getCanonicalName()));
        // Searches the serialized leave events, so any leave from DebugActivity would fail the
        // check.
        assertFalse(TrackEnv.all("#app_page_leave").toString().contains("DebugActivity"));
    }
}
