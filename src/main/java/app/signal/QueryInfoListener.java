/*
 * Hands a generated query signal, with the key it was asked under, to the caller's callback.
 */
package app.signal;

import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

import signals.CallbackWrapper;
import signals.QueryInfoCallback;

public class QueryInfoListener extends QueryInfoGenerationCallback {
    private final String key;
    private final CallbackWrapper<QueryInfoCallback> callbackWrapper;

    public QueryInfoListener(String key, CallbackWrapper<QueryInfoCallback> callbackWrapper) {
        this.key = key;
        this.callbackWrapper = callbackWrapper;
    }

    @Override
    public void onSuccess(QueryInfo queryInfo) {
        callbackWrapper.getCallback().onQueryInfo(key, queryInfo.getQuery());
    }
}
