package ai.solsavia.analyse.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ai.solsavia.testing.SdkTestEnv;
import app.analytics.AppInstallTracker;

/**
 * Job 2: #app_install once, #app_update when a later launch runs a new update time or version.
 * Each later launch is a new AppInstallTracker (the process's snapshot of the package) asked to
 * track, as the init config does at each start.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallAndUpdateJobTest {

    private static void installed(long firstInstall, long lastUpdate, int versionCode) {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.firstInstallTime = firstInstall;
        info.lastUpdateTime = lastUpdate;
        info.setLongVersionCode(versionCode);
    }

    private static void launch() {
        new AppInstallTracker().trackInstallOnce();
    }

    @Test
    public void installIsTrackedOnceAndUpdatesWhenTheVersionChanges() throws Exception {
        installed(1_000L, 1_000L, 1);
        // The first start: the server's atk has the install bit.
        SdkTestEnv.startSdk();
        SdkTestEnv.awaitEvent("#app_install");

        launch(); // same version: nothing
        installed(1_000L, 5_000L, 2);
        launch(); // updated: #app_update with the update time
        launch(); // same again: nothing
        installed(1_000L, 5_000L, 3);
        launch(); // a new version code alone: #app_update
        TrackEnv.sync("marker");

        assertEquals(1, TrackEnv.all("#app_install").size());
        assertEquals(2, TrackEnv.all("#app_update").size());
        assertEquals(5_000L, TrackEnv.props("#app_update").get(0).getLong("#last_update_time"));
        assertFalse(TrackEnv.props("#app_update").get(1).has("#last_update_time"));
    }
}
