/*
 * Checks LifecycleManager, which follows the application's activity callbacks to track the current
 * activity and whether the app is in the foreground, and passes each change on to status listeners
 * and activity lifecycle callbacks. The test registers the application and the status listener
 * twice each, drives two Robolectric activities through resume and stop, and compares the recorded
 * event list at the end. Registration goes through static methods, so the finally block removes
 * the listeners to stop them recording after this test.
 */
package ai.solsavia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.analytics.ActivityLifecycleAdapter;

@RunWith(RobolectricTestRunner.class)
public class LifecycleManagerTest {

    @Test
    public void tracksForegroundBackgroundAndTheCurrentActivity() {
        List<String> events = new ArrayList<>();
        OnAppStatusChangedListener status = new OnAppStatusChangedListener() {
            @Override
            public void onForeground(Activity activity, boolean hasStoppedBefore) {
                events.add("foreground");
            }

            @Override
            public void onBackground(Activity activity, boolean hasStoppedBefore) {
                events.add("background");
            }
        };
        OnActivityLifecycleCallback callback = new ActivityLifecycleAdapter() {
            @Override
            public void onActivityResumed(Activity activity) {
                events.add("resumed " + activity.getClass().getSimpleName());
            }
        };
        // Registering the same application twice must not double the events: the final list has
        // one foreground entry per change.
        LifecycleManager.registerLifecycleCallback(RuntimeEnvironment.getApplication());
        LifecycleManager.registerLifecycleCallback(RuntimeEnvironment.getApplication());
        // The same listener added twice is still called only once per change.
        LifecycleManager.addOnAppStatusChangedListener(status);
        LifecycleManager.addOnAppStatusChangedListener(status);
        LifecycleManager.addOnActivityLifecycleCallback(callback);
        try {
            // setup runs the activity up to resumed, which makes it current and brings the app to
            // the foreground.
            ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
            assertSame(first.get(), LifecycleManager.getActivity());
            assertTrue(LifecycleManager.isAppForeground());

            // A second activity on top keeps the app in the foreground.
            ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
            // The first activity stops only after the second has resumed, so the app always has a
            // started activity and no background event fires.
            first.pause().stop();
            assertSame(second.get(), LifecycleManager.getActivity());
            assertTrue(LifecycleManager.isAppForeground());

            // Stopping the last started activity is what sends the app to the background.
            second.pause().stop();
            assertFalse(LifecycleManager.isAppForeground());

            // With the callback removed, the resume below reports foreground but adds no third
            // "resumed" entry.
            LifecycleManager.removeOnActivityLifecycleCallback(callback);
            second.start().resume();
            assertTrue(LifecycleManager.isAppForeground());
            // One foreground, two resumes, one background and one more foreground, with no
            // duplicates from the double registrations.
            assertEquals(Arrays.asList("foreground", "resumed Activity", "resumed Activity", "background",
                    "foreground"), events);
        } finally {
            // Removed in finally, so a failed assertion still leaves no listener behind.
            LifecycleManager.removeOnAppStatusChangedListener(status);
            LifecycleManager.removeOnActivityLifecycleCallback(callback);
        }
    }
}
