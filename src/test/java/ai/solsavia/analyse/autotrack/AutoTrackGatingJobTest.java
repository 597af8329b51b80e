package ai.solsavia.analyse.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.EmAnalytics.AutoTrackEventType;
import ai.solsavia.testing.SdkTestEnv;
import app.analytics.ViewClickTracker;

/**
 * Job 1: the stand-in's init config for demo-app-key has atk 47 and atkf 1, so the server's mask
 * decides even after the app gives a narrower list of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoTrackGatingJobTest {

    public static class ShopActivity extends Activity {
    }

    @Test
    public void withAtkf1TheServerMaskWinsOverTheAppsList() throws Exception {
        SdkTestEnv.startSdk();
        EmAnalytics.enableAutoTrack(Collections.singletonList(AutoTrackEventType.TRACK_INSTALL));

        Activity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        Button buy = new Button(shop);
        buy.setText("Buy");
        shop.setContentView(buy);
        ViewClickTracker.clickHelper.trackViewOnClick(buy, true);
        // 16 is no bit of atk 47; 2 (lifecycle) is.
        EmAnalytics.autoTrack(0, 16, "#app_probe", new JSONObject());
        EmAnalytics.autoTrack(0, AutoTrackEventType.TRACK_LIFECYCLE.value(), "#app_start",
                new JSONObject().put("#resume_from_background", 0));
        TrackEnv.sync("marker");

        assertEquals(1, TrackEnv.all("#app_install").size());
        assertNotNull(TrackEnv.withProp("#app_page_view", "#screen_name", ShopActivity.class.getCanonicalName()));
        assertEquals("Buy", TrackEnv.props("#app_click").get(0).getString("#element_content"));
        assertTrue(TrackEnv.all("#app_probe").isEmpty());
        // The app's own #app_start is the last one.
        List<JSONObject> starts = TrackEnv.props("#app_start");
        assertEquals(0, starts.get(starts.size() - 1).getInt("#resume_from_background"));
    }
}
