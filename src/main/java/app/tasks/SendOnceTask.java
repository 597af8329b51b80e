/*
 * Sends a once-event only when its payload differs from the one last saved in the data source. The
 * background step compares and, on a change, saves the new payload and returns its text;
 * onPostExecute passes that text to sendOnce of each targeted SDK. Since the queue runs one task
 * at a time, each compare-and-save ends before the next begins.
 */
package app.tasks;

import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONObject;

import json.JsonCompare;
import tracking.TrackingSdk;
import sdks.SdkRegistry;

/**
 * 向SDK转发Once事件的Task
 */
public class SendOnceTask extends EventTask {
    public SendOnceTask(DataSource dataSource, HashSet<String> sdkNames, JSONObject payload, long timestamp) {
        super(dataSource, sdkNames, payload, timestamp);
    }

    private void dispatchToSdks(String message) {
        SdkRegistry registry = SdkRegistry.getInstance();
        if (registry != null) {
            for (TrackingSdk trackingSdk : registry.getSdks()) {
                if (targetNames.contains(trackingSdk.getName())) {
                    trackingSdk.getSender().sendOnce(message, timestamp);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(String message) {
        // A null result means the payload matched, so nothing is sent, yet the queue is still
        // notified.
        if (!TextUtils.isEmpty(message)) {
            dispatchToSdks(message);
        }
        super.onPostExecute(message);
    }

    @Override
    protected String doInBackground(Object... objects) {
        if (JsonCompare.isEqual(payload, dataSource.getPayload())) {
            return null;  // 和上次payload一样，属性没有变化，忽略
        } else {
            dataSource.setPayload(payload);
            return payload.toString();
        }
    }
}
