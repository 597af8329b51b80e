/*
 * Stand-in for Google Mobile Ads' query info callback, an ad service that is not served here.
 */
package com.google.android.gms.ads.query;

public abstract class QueryInfoGenerationCallback {
    public abstract void onSuccess(QueryInfo queryInfo);
}
