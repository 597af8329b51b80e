/*
 * Base for work run through AsyncTask on a given executor. When the background step ends,
 * onPostExecute, which AsyncTask runs on the main thread, tells the single registered listener
 * that this task is done.
 */
package app.tasks;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

/**
 * 异步执行的Task基类，执行结束后通知回调
 */
public abstract class BaseTask extends AsyncTask<Object, Void, String> {
    public interface DataSource {
        void setPayload(JSONObject payload);
        JSONObject getPayload();
    }

    public interface ResultListener {
        void onTaskFinished(BaseTask task);
    }

    protected final DataSource dataSource;
    private ResultListener callback;

    public BaseTask(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setCallback(@NonNull ResultListener listener) {
        this.callback = listener;
    }

    @Override
    protected void onPostExecute(String result) {
        // The listener is optional; a task run without setCallback just finishes with no notice.
        if (callback != null) {
            callback.onTaskFinished(this);
        }
    }

    public void runOn(ThreadPoolExecutor executor) {
        executeOnExecutor(executor);
    }
}
