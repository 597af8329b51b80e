/*
 * Holds the event payload, its timestamp and a private copy of the target SDK names for
 * subclasses, so later changes to the caller's set do not change the targets.
 */
package app.tasks;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * 向SDK转发事件的Task基类
 */
public abstract class EventTask extends BaseTask {
    protected final HashSet<String> targetNames;
    protected final JSONObject payload;
    protected final long timestamp;

    public EventTask(DataSource dataSource, HashSet<String> sdkNames, JSONObject payload, long timestamp) {
        super(dataSource);
        this.targetNames = new HashSet<>(sdkNames);
        this.payload = payload;
        this.timestamp = timestamp;
    }
}
