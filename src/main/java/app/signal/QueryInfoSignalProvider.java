/*
 * Generates ad query signals: each call builds a fresh request from the injected factory, maps the
 * ad type to a format and passes both to QueryInfo.generate, whose result reaches the caller
 * through a listener tagged with a key string. The type-only entry derives that key from the ad
 * type and delegates.
 */
package app.signal;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;

import ads.AdType;

import signals.CallbackWrapper;
import signals.QueryInfoCallback;
import signals.QueryInfoGeneratorBase;

import requests.AdRequestFactory;

public class QueryInfoSignalProvider extends QueryInfoGeneratorBase {
    private AdRequestFactory adRequestFactory;

    public QueryInfoSignalProvider(AdRequestFactory adRequestFactory) {
        this.adRequestFactory = adRequestFactory;
    }

    @Override
    public void generateQueryInfo(Context context, String key, AdType adType, com.unity3d.scar.adapter.common.a_2 group, QueryInfoCallback infoCallback) {
        AdRequest request = this.adRequestFactory.createAdRequest();
        // The listener carries the key, and the group and callback wrapped together.
        QueryInfoListener queryInfoListener = new QueryInfoListener(key, new CallbackWrapper<>(group, infoCallback));
        QueryInfo.generate(context, toAdFormat(adType), request, queryInfoListener);
    }

    @Override
    public void generateQueryInfoForType(Context context, AdType adType, com.unity3d.scar.adapter.common.a_2 group, QueryInfoCallback infoCallback) {
        generateQueryInfo(context, getAdTypeKey(adType), adType, group, infoCallback);
    }

    public AdFormat toAdFormat(AdType adType) {
        switch (adType) {
            case BANNER:
                return AdFormat.BANNER;
            case REWARDED:
                return AdFormat.REWARDED;
            // Every ad type other than BANNER or REWARDED falls through to INTERSTITIAL.
            default:
                return AdFormat.INTERSTITIAL;
        }
    }
}
