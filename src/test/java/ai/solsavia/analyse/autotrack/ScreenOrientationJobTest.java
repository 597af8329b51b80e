/*
 * Turns orientation tracking on, feeds the listener a sensor angle and checks that the next event
 * carries an orientation. Tracking is then turned off and the manager drops its listener, so an
 * event tracked afterwards has no orientation property. The marker event makes sure both events
 * have reached the server before their props are read.
 */
package ai.solsavia.analyse.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.testing.SdkTestEnv;
import app.analytics.ScreenOrientationListener;

/** Job 8: with orientation tracking on, events carry the screen orientation; off, they don't. */
@RunWith(RobolectricTestRunner.class)
public class ScreenOrientationJobTest {

    @Test
    public void eventsCarryTheOrientationOnlyWhileTrackingIsOn() throws Exception {
        SdkTestEnv.startSdk();

        EmAnalytics.enableTrackScreenOrientation(true);
        // The detector exists only while tracking is on; the null check at 280 confirms that
        // turning it off removes it.
        ScreenOrientationListener listener = AnalyseManager.getInstance().getOrientationDetector();
        assertNotNull(listener);
        // The sensor reports the device turned to the left: 100 degrees is landscape.
        listener.onOrientationChanged(100);
        EmAnalytics.track("turned");
        SdkTestEnv.awaitEvent("turned");

        EmAnalytics.enableTrackScreenOrientation(false);
        assertNull(AnalyseManager.getInstance().getOrientationDetector());
        EmAnalytics.track("not_turned");
        TrackEnv.sync("marker");

        // The reported property is 90, not the raw 100 degrees that the sensor passed in.
        assertEquals(90, TrackEnv.props("turned").get(0).getInt("#screen_orientation"));
        assertFalse(TrackEnv.props("not_turned").get(0).has("#screen_orientation"));
    }
}
