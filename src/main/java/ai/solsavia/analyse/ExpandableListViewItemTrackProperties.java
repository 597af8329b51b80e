/*
 * Implemented by an ExpandableListView's adapter that adds properties to the click events of its
 * group and child items.
 */
package ai.solsavia.analyse;

import org.json.JSONException;
import org.json.JSONObject;

public interface ExpandableListViewItemTrackProperties {
    JSONObject getGroupItemTrackProperties(int groupPosition) throws JSONException;

    JSONObject getChildItemTrackProperties(int groupPosition, int childPosition) throws JSONException;
}
