package ai.solsavia.analyse.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.EmAnalytics.AutoTrackEventType;
import ai.solsavia.analyse.model.InitConfig;
import ai.solsavia.common.utils.SPUtils;
import ai.solsavia.testing.SdkTestEnv;

/**
 * Which source decides an auto-track type: the server's atk mask when atkf is 1 or the app never
 * called enableAutoTrack, else the app's list. The manager's state lasts for the process, so the
 * steps run in one order.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoTrackGatingRulesTest {

    private final AnalyseManager manager = AnalyseManager.getInstance();
    private final List<String> saved = Collections.synchronizedList(new ArrayList<>());

    private static void apply(String initJson) {
        InitManager.getInstance().applyConfig(InitConfig.initFormat(initJson, true));
    }

    private boolean on(AutoTrackEventType type) {
        return manager.isAutoTrackEventType(type);
    }

    /**
     * Sends the raw autoTrack call, then a marker, both under names the listener sees (auto-track
     * ones), and tells whether the first was saved.
     */
    private boolean autoTrackSaved(int localMask, int type) {
        saved.clear();
        EmAnalytics.autoTrack(localMask, type, "#app_exit", new JSONObject());
        manager.trackInternal("#app_crash", null);
        SdkTestEnv.await("marker", () -> saved.contains("#app_crash"));
        return saved.contains("#app_exit");
    }

    @Test
    public void theServerMaskOrTheLocalListDecides() {
        manager.setTrackEventListener((type, name, props) -> saved.add(name));

        // No config yet, no local list: nothing is on.
        assertFalse(on(AutoTrackEventType.TRACK_LIFECYCLE));
        assertFalse(autoTrackSaved(0, 2));

        // atkf 0 but no enableAutoTrack yet: the mask (lifecycle + screen view) decides.
        apply("{\"atk\":6,\"atkf\":0}");
        assertTrue(on(AutoTrackEventType.TRACK_LIFECYCLE));
        assertTrue(on(AutoTrackEventType.TRACK_SCREEN_VIEW));
        assertFalse(on(AutoTrackEventType.TRACK_CLICK));
        assertFalse(on(null));
        assertTrue(autoTrackSaved(0, 2));
        assertFalse(autoTrackSaved(63, 8));

        // A local list under atkf 0: the list decides, and autoTrack checks the caller's mask.
        EmAnalytics.enableAutoTrack(Arrays.asList(AutoTrackEventType.TRACK_CLICK, AutoTrackEventType.TRACK_CRASH));
        assertTrue(on(AutoTrackEventType.TRACK_CLICK));
        assertFalse(on(AutoTrackEventType.TRACK_LIFECYCLE));
        assertTrue(autoTrackSaved(5, 4));
        assertFalse(autoTrackSaved(5, 2));
        // The install bit of the mask doesn't start install tracking that the list leaves out.
        apply("{\"atk\":7,\"atkf\":0}");
        assertFalse(SPUtils.getBoolean("first_install_flag", false));

        // atkf 1: the server decides whatever the list says, install included.
        apply("{\"atk\":6,\"atkf\":1}");
        EmAnalytics.enableAutoTrack(Arrays.asList(AutoTrackEventType.TRACK_INSTALL,
                AutoTrackEventType.TRACK_CLICK, AutoTrackEventType.TRACK_CRASH));
        assertTrue(on(AutoTrackEventType.TRACK_LIFECYCLE));
        assertFalse(on(AutoTrackEventType.TRACK_CLICK));
        assertFalse(autoTrackSaved(8, 8));
        assertTrue(autoTrackSaved(0, 4));
        assertFalse(SPUtils.getBoolean("first_install_flag", false));
        // The mask's install bit starts #app_install.
        apply("{\"atk\":7,\"atkf\":1}");
        assertTrue(SPUtils.getBoolean("first_install_flag", false));

        // enableInitAutoTrack(null) gives the decision back to the list; a new list replaces it.
        manager.enableInitAutoTrack(null);
        assertTrue(on(AutoTrackEventType.TRACK_CLICK));
        EmAnalytics.enableAutoTrack(Collections.singletonList(AutoTrackEventType.TRACK_SCREEN_VIEW));
        assertFalse(on(AutoTrackEventType.TRACK_CLICK));
        assertTrue(on(AutoTrackEventType.TRACK_SCREEN_VIEW));
    }
}
