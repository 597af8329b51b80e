/*
 * Builds a store screen with buttons, a row of one-letter keys, an image button, a text view, a
 * list and an expandable list. Their listeners call the ViewClickTracker hooks; the test clicks
 * each and checks which "#app_click" events arrive, with their element and page properties. The
 * filters covered are: a repeat click within 300 ms, a key in a row of one-letter keys, an ignored
 * view type, an ignored view instance and an activity annotated to ignore clicks. Exactly six
 * clicks survive: Buy, Share once, Pears, Fruit, Kiwi and the badge "7".
 */
package ai.solsavia.analyse.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.ExpandableListViewItemTrackProperties;
import ai.solsavia.analyse.IgnoreTrackAppClick;
import ai.solsavia.sdk.code.R;
import ai.solsavia.testing.SdkTestEnv;
import app.analytics.ViewClickTracker;

/**
 * Job 6: clicks. The app's listeners call the ViewClickTracker hooks, as the build-time
 * instrumentation does; "Buy" is tracked by hand with EmAnalytics.trackViewClick.
 */
@RunWith(RobolectricTestRunner.class)
public class ClicksJobTest {

    /**
     * Every hook call in this class goes through this one shared helper.
     */
    private static final ViewClickTracker.ClickHelper HOOK = ViewClickTracker.clickHelper;
    /**
     * One listener is shared by all instrumented views. It passes the clicked view and true to
     * trackViewOnClick.
     */
    private static final View.OnClickListener INSTRUMENTED = v -> HOOK.trackViewOnClick(v, true);

    /**
     * For a group click it supplies {"group":"Fruit"}, which the test uses to find that event. For
     * a child it supplies "item" and "#price"; "#price" does not reach the server.
     */
    static class FruitAdapter extends BaseExpandableListAdapter implements ExpandableListViewItemTrackProperties {
        private final String[] children = {"Fig", "Kiwi"};

        @Override
        public JSONObject getGroupItemTrackProperties(int groupPosition) throws org.json.JSONException {
            return new JSONObject().put("group", "Fruit");
        }

        @Override
        public JSONObject getChildItemTrackProperties(int groupPosition, int childPosition) throws org.json.JSONException {
            return new JSONObject().put("item", children[childPosition]).put("#price", 1);
        }

        /**
         * Builds a fresh TextView on each call and ignores convert views, so rows can be found by
         * their text.
         */
        private static TextView text(ViewGroup parent, String s) {
            TextView view = new TextView(parent.getContext());
            view.setText(s);
            return view;
        }

        /**
         * One group with two children. Ids equal positions, so flat positions are Fruit 0, Fig 1
         * and Kiwi 2 once expanded.
         */
        @Override public int getGroupCount() { return 1; }
        @Override public int getChildrenCount(int g) { return children.length; }
        @Override public Object getGroup(int g) { return "Fruit"; }
        @Override public Object getChild(int g, int c) { return children[c]; }
        @Override public long getGroupId(int g) { return g; }
        @Override public long getChildId(int g, int c) { return c; }
        @Override public boolean hasStableIds() { return true; }
        @Override public boolean isChildSelectable(int g, int c) { return true; }
        @Override public View getGroupView(int g, boolean expanded, View convert, ViewGroup parent) {
            return text(parent, "Fruit");
        }
        @Override public View getChildView(int g, int c, boolean last, View convert, ViewGroup parent) {
            return text(parent, children[c]);
        }
    }

    public static class StoreActivity extends Activity {
        /**
         * Kept as fields so the test can click these views after setup().
         */
        Button buy;
        Button share;
        TextView keyQ;
        ImageButton close;
        TextView skip;
        ListView list;
        ExpandableListView fruits;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle("Store");
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            buy = new Button(this);
            // A framework id, so "#element_id" reads "button1".
            buy.setId(android.R.id.button1);
            buy.setText("Buy");
            share = new Button(this);
            share.setText("Share");
            share.setOnClickListener(INSTRUMENTED);
            LinearLayout keys = new LinearLayout(this);
            // Three one-letter keys side by side. Q among them is filtered out, while the lone "7"
            // badge later is not.
            for (String k : new String[]{"Q", "W", "E"}) {
                TextView key = new TextView(this);
                key.setText(k);
                key.setOnClickListener(INSTRUMENTED);
                keys.addView(key);
            }
            keyQ = (TextView) keys.getChildAt(0);
            close = new ImageButton(this);
            close.setContentDescription("Close");
            close.setOnClickListener(INSTRUMENTED);
            skip = new TextView(this);
            skip.setText("Skip");
            skip.setOnClickListener(INSTRUMENTED);
            list = new ListView(this);
            list.setId(android.R.id.list);
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, Arrays.asList("Apples", "Pears")));
            // Passes the list, the row view and its position, which is how "Pears" reaches the
            // event as "#element_content".
            list.setOnItemClickListener((parent, view, position, id) -> HOOK.trackListItemClick(parent, view, position));
            fruits = new ExpandableListView(this);
            fruits.setAdapter(new FruitAdapter());
            // Returning false lets the list expand the group by itself. The expansion makes Fig
            // and Kiwi rows exist for the child click later.
            fruits.setOnGroupClickListener((parent, v, group, id) -> {
                HOOK.trackExpandableListGroupClick(parent, v, group);
                return false;
            });
            // Returning true marks the child click as handled.
            fruits.setOnChildClickListener((parent, v, group, child, id) -> {
                HOOK.trackExpandableListChildClick(parent, v, group, child);
                return true;
            });
            for (View v : new View[]{buy, share, keys, close, skip}) {
                root.addView(v);
            }
            // A fixed height of 300 px gives the lists room to lay out rows, so child() can find
            // them.
            root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300));
            root.addView(fruits, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300));
            setContentView(root);
        }
    }

    /**
     * Clicks anywhere in this activity are not tracked, so "Reset" never arrives.
     */
    @IgnoreTrackAppClick
    public static class SettingsActivity extends Activity {
        Button reset;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            reset = new Button(this);
            reset.setText("Reset");
            reset.setOnClickListener(INSTRUMENTED);
            setContentView(reset);
        }
    }

    /**
     * Idles the main looper so pending layout creates the row views, then returns the first
     * TextView child with this text. It throws an AssertionError when none matches.
     */
    private static View child(ViewGroup list, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView && text.equals(((TextView) list.getChildAt(i)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no " + text + " in " + list);
    }

    @Test
    public void clicksAreTrackedWithElementAndPageUnlessFilteredOrIgnored() throws Exception {
        SdkTestEnv.startSdk();
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        // Set after setup but before any click, so the image button "Close" is filtered by its
        // type.
        EmAnalytics.ignoreViewTypes(Collections.singletonList(ImageButton.class));
        EmAnalytics.ignoreView(store.skip);

        // Properties in this tag are merged into the click event, as "sku" shows below.
        store.buy.setTag(R.id.em_analytics_tag_view_properties, new JSONObject().put("sku", "gem_pack"));
        // Buy has no listener, so this manual call is its only click event.
        EmAnalytics.trackViewClick(store.buy);
        store.share.performClick();
        // The second click on the same view within 300 ms is dropped. The count of "Share" below
        // proves one event.
        store.share.performClick(); // the same view again within 300 ms
        store.keyQ.performClick();
        store.close.performClick();
        store.skip.performClick();
        View pears = child(store.list, "Pears");
        // Position 1 and id 1 point at "Pears", the second row.
        store.list.performItemClick(pears, 1, 1);
        store.fruits.performItemClick(child(store.fruits, "Fruit"), 0, 0);
        // Flat position 2 is Kiwi, present only because the group click above expanded Fruit.
        store.fruits.performItemClick(child(store.fruits, "Kiwi"), 2, 1);
        Robolectric.buildActivity(SettingsActivity.class).setup().get().reset.performClick();
        // Although it is a single character, the badge has no sibling keys and is never attached,
        // so its click is kept.
        TextView badge = new TextView(store); // one character, but on no keyboard: not even attached
        badge.setText("7");
        badge.setOnClickListener(INSTRUMENTED);
        badge.performClick();
        TrackEnv.sync("marker");

        JSONObject buy = TrackEnv.withProp("#app_click", "#element_content", "Buy");
        assertEquals("button1", buy.getString("#element_id"));
        assertEquals("android.widget.Button", buy.getString("#element_type"));
        // The path ends with the root layout and the Buy button, each followed by an index in
        // brackets.
        assertTrue(buy.getString("#element_path"), buy.getString("#element_path").endsWith("android.widget.LinearLayout[0]/android.widget.Button[0]"));
        assertEquals(StoreActivity.class.getCanonicalName(), buy.getString("#screen_name"));
        assertEquals("Store", buy.getString("#title"));
        assertEquals("gem_pack", buy.getString("sku"));

        JSONObject pearsClick = TrackEnv.withProp("#app_click", "#element_content", "Pears");
        assertEquals("android.widget.ListView", pearsClick.getString("#element_type"));
        // simple_list_item_1 rows have their own id.
        assertEquals("text1", pearsClick.getString("#element_id"));
        // The group click is found by the adapter's "group" property. Its content is the row text
        // "Fruit".
        assertEquals("Fruit", TrackEnv.withProp("#app_click", "group", "Fruit").getString("#element_content"));
        JSONObject kiwi = TrackEnv.withProp("#app_click", "item", "Kiwi");
        assertEquals("android.widget.ExpandableListView", kiwi.getString("#element_type"));
        assertEquals("Kiwi", kiwi.getString("#element_content"));
        assertFalse(kiwi.has("#price"));

        // Splitting on the quoted "Share" gives one more piece than there are occurrences. With
        // one event the result is 2, so the check reads 1.
        assertEquals(1, TrackEnv.all("#app_click").toString().split("\"Share\"").length - 1);
        for (String filtered : new String[]{"Q", "Close", "Skip", "Reset"}) {
            assertNull(filtered, TrackEnv.withProp("#app_click", "#element_content", filtered));
        }
        assertNotNull(TrackEnv.withProp("#app_click", "#element_content", "7"));
        // Buy, Share, Pears, Fruit, Kiwi and the badge make six, so any extra or missing click
        // fails here.
        assertEquals(6, TrackEnv.all("#app_click").size());
    }
}
