/*
 * Forwards an ordinary event to every registered SDK whose name is in the target set. The payload
 * is turned into text off the main thread, then handed to each SDK sender in onPostExecute with
 * the original timestamp.
 */
package app.tasks;

import java.util.HashSet;

import org.json.JSONObject;

import tracking.TrackingSdk;
import sdks.SdkRegistry;

/**
 * 向SDK转发普通事件的Task
 */
public class SendEventTask extends EventTask {
    public SendEventTask(DataSource dataSource, HashSet<String> sdkNames, JSONObject payload, long timestamp) {
        super(dataSource, sdkNames, payload, timestamp);
    }

    private void dispatchToSdks(String message) {
        SdkRegistry registry = SdkRegistry.getInstance();
        if (registry != null) {
            for (TrackingSdk trackingSdk : registry.getSdks()) {
                if (targetNames.contains(trackingSdk.getName())) {
                    trackingSdk.getSender().sendEvent(message, timestamp);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(String message) {
        dispatchToSdks(message);
        // Called after dispatch, so the queue starts the next task only once this event has been
        // handed to the SDKs.
        super.onPostExecute(message);
    }

    @Override
    protected String doInBackground(Object... objects) {
        return payload.toString();
    }
}
