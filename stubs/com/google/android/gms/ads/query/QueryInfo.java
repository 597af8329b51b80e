/*
 * Stand-in for Google Mobile Ads' query info, an ad service that is not served here. generate hands
 * the callback, at once, a QueryInfo whose query is the text of the given request.
 */
package com.google.android.gms.ads.query;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;

public class QueryInfo {
    private final String query;

    private QueryInfo(String query) {
        this.query = query;
    }

    public static void generate(Context context, AdFormat format, AdRequest request, QueryInfoGenerationCallback callback) {
        callback.onSuccess(new QueryInfo(String.valueOf(request)));
    }

    public String getQuery() {
        return query;
    }
}
