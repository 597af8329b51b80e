/*
 * Drives fragment screen tracking through a host activity. ShopFragment calls the view-created,
 * resume and pause hooks, so its page view, leave and click events come from the SDK. CartFragment
 * is tracked only through explicit trackPageView and trackPageLeave calls, and PagerPage is only
 * ever reported hidden. The mocked clock is moved between view and leave, so each leave's
 * #duration can be checked against a known number of seconds. Every event is read back from the
 * server after a final marker event.
 */
package ai.solsavia.analyse.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.FragmentTitle;
import ai.solsavia.analyse.aop.EmFragmentTrackHelper;
import ai.solsavia.testing.Events;
import ai.solsavia.testing.SdkTestEnv;

/**
 * Job 5: fragment screens. ShopFragment calls the EmFragmentTrackHelper hooks from its lifecycle,
 * as the build-time instrumentation does; CartFragment is tracked by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentScreensJobTest {

    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle("Store");
            FrameLayout root = new FrameLayout(this);
            root.setId(android.R.id.content + 1);
            setContentView(root);
        }
    }

    /**
     * Gives "Shop" as #title on the view, leave and click events of this fragment.
     */
    @FragmentTitle(title = "Shop")
    public static class ShopFragment extends Fragment {
        /**
         * Kept in a field so the test can report a click on it.
         */
        Button pay;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(inflater.getContext());
            pay = new Button(inflater.getContext());
            pay.setText("Pay");
            root.addView(pay);
            return root;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Hands the root that holds pay to the SDK; the click's #screen_name and #title depend
            // on this call.
            EmFragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Resume and pause bracket the time the fragment is shown, and the leave's #duration
            // is measured between them: 3 s in the test.
            EmFragmentTrackHelper.trackFragmentResume(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            EmFragmentTrackHelper.trackFragmentPause(this);
        }
    }

    /**
     * No annotation and no hooks, so only explicit calls track it, and its title falls back to the
     * activity's.
     */
    public static class CartFragment extends Fragment {
    }

    /**
     * Never shown; the test only reports it hidden.
     */
    public static class PagerPage extends Fragment {
    }

    @Test
    public void fragmentsAreTrackedThroughTheHooksAndByHand() throws Exception {
        SdkTestEnv.startSdk();
        // setup runs create, start and resume, which produces the activity's own page view checked
        // at the end.
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        ShopFragment shop = new ShopFragment();
        // commitNow runs the fragment's lifecycle at once, up to the host's resumed state, so the
        // resume hook fires before the wait.
        host.get().getFragmentManager().beginTransaction().add(android.R.id.content + 1, shop).commitNow();
        String shopUrl = ShopFragment.class.getCanonicalName();
        // Polls until the view arrives; each round flushes stored events so that the server can
        // receive them.
        SdkTestEnv.await("shop view", () -> {
            EmAnalytics.flush();
            return TrackEnv.withProp("#app_page_view", "#url", shopUrl) != null;
        });
        // The view-created hook marks the fragment's views, so a click there is on its page.
        EmAnalytics.trackViewClick(shop.pay);
        TrackEnv.advance(Duration.ofSeconds(3));
        // Pausing the host pauses the fragment, which runs the pause hook and ends the 3 s leave.
        host.pause();
        Events.awaitSdkThread(); // the pause hook runs there: its leave is timed before the clock moves on

        CartFragment cart = new CartFragment();
        // Added with a tag but no container, so it has no view; the page events come from the
        // calls below.
        host.get().getFragmentManager().beginTransaction().add(cart, "cart").commitNow();
        EmAnalytics.trackPageView(cart);
        TrackEnv.advance(Duration.ofSeconds(4));
        EmAnalytics.trackPageLeave(cart);
        // An object that is neither a fragment nor an activity: the check at 183 expects no view
        // for it.
        EmAnalytics.trackPageView(new Object());
        // A page hidden before it ever started, as pager pages are at first, has nothing to leave.
        PagerPage page = new PagerPage();
        host.get().getFragmentManager().beginTransaction().add(page, "page").commitNow();
        EmFragmentTrackHelper.trackOnHiddenChanged(page, true);
        Events.awaitSdkThread();
        TrackEnv.sync("marker");

        JSONObject shopView = TrackEnv.withProp("#app_page_view", "#url", shopUrl);
        assertEquals("Shop", shopView.getString("#title"));
        // Activity and fragment canonical names joined by "|", e.g. "…HostActivity|…ShopFragment".
        assertEquals(HostActivity.class.getCanonicalName() + "|" + shopUrl, shopView.getString("#screen_name"));
        JSONObject shopLeave = TrackEnv.withProp("#app_page_leave", "#url", shopUrl);
        // The 0.5 s tolerance covers time spent outside the mocked clock.
        assertEquals(3.0, shopLeave.getDouble("#duration"), 0.5);
        assertEquals("Shop", shopLeave.getString("#title"));

        JSONObject pay = TrackEnv.withProp("#app_click", "#element_content", "Pay");
        assertEquals(HostActivity.class.getCanonicalName() + "|" + shopUrl, pay.getString("#screen_name"));
        assertEquals("Shop", pay.getString("#title"));

        String cartUrl = CartFragment.class.getCanonicalName();
        JSONObject cartView = TrackEnv.withProp("#app_page_view", "#url", cartUrl);
        // No @FragmentTitle: the activity's title.
        assertEquals("Store", cartView.getString("#title"));
        // The referrer is the url of the page viewed before, the shop.
        assertEquals(shopUrl, cartView.getString("#referrer"));
        JSONObject cartLeave = TrackEnv.withProp("#app_page_leave", "#url", cartUrl);
        assertEquals(4.0, cartLeave.getDouble("#duration"), 0.5);
        assertEquals(HostActivity.class.getCanonicalName() + "|" + cartUrl, cartLeave.getString("#screen_name"));
        assertNull(TrackEnv.withProp("#app_page_view", "#url", "java.lang.Object"));
        assertNull(TrackEnv.withProp("#app_page_leave", "#url", PagerPage.class.getCanonicalName()));
        assertNotNull(TrackEnv.withProp("#app_page_view", "#url", HostActivity.class.getCanonicalName()));
    }
}
