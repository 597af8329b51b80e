/*
 * Passes null to the data source's setPayload in the background. Queued before a once-event, it
 * resets the payload that event is compared with.
 */
package app.tasks;

/**
 * 清空上次保存的payload
 */
public class ResetTask extends BaseTask {
    public ResetTask(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    protected String doInBackground(Object... objects) {
        dataSource.setPayload(null);
        return null;
    }
}
