/*
 * Gives QueryInfoSignalProvider a factory that always returns one fixed AdRequest. It then checks
 * that both query-info calls pass a key and that request's signal to the callback, and that each
 * AdType maps to its AdFormat.
 */
package app.signal;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.unity3d.scar.adapter.common.a_2;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ads.AdType;
import requests.AdRequestFactory;
import signals.QueryInfoCallback;

public class QueryInfoSignalProviderTest {
    private final AdRequest request = new AdRequest.Builder().build();
    private final QueryInfoSignalProvider provider = new QueryInfoSignalProvider(new AdRequestFactory() {
        @Override
        public AdRequest createAdRequest() {
            return request;
        }
    });

    @Test
    public void theSignalOfTheFactorysRequestReachesTheCallbackWithItsKey() {
        List<String> got = new ArrayList<>();
        // The callback records each call as key=query, so the order and content of calls can be
        // compared as strings.
        QueryInfoCallback callback = (key, query) -> got.add(key + "=" + query);
        // The explicit key "slot" is passed through. The type-only call uses the ad type's name as
        // the key, and both queries match the factory's request.
        provider.generateQueryInfo(null, "slot", AdType.BANNER, new a_2(), callback);
        provider.generateQueryInfoForType(null, AdType.REWARDED, new a_2(), callback);
        assertEquals(Arrays.asList("slot=" + request, "REWARDED=" + request), got);
    }

    @Test
    public void eachAdTypeHasItsFormat() {
        assertEquals(AdFormat.BANNER, provider.toAdFormat(AdType.BANNER));
        assertEquals(AdFormat.REWARDED, provider.toAdFormat(AdType.REWARDED));
        assertEquals(AdFormat.INTERSTITIAL, provider.toAdFormat(AdType.INTERSTITIAL));
    }
}
