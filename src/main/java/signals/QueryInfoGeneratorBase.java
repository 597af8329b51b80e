/*
 * Base of the ad query signal generators: generate a signal under a given key, or under the key of
 * its ad type, which is the type's name.
 */
package signals;

import android.content.Context;

import ads.AdType;

public abstract class QueryInfoGeneratorBase {
    public abstract void generateQueryInfo(Context context, String key, AdType adType, com.unity3d.scar.adapter.common.a_2 group, QueryInfoCallback infoCallback);

    public abstract void generateQueryInfoForType(Context context, AdType adType, com.unity3d.scar.adapter.common.a_2 group, QueryInfoCallback infoCallback);

    protected String getAdTypeKey(AdType adType) {
        return adType.name();
    }
}
