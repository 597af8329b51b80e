/*
 * The process-wide list of tracking SDKs that events are forwarded to. getSdks returns the live
 * list, so an SDK is registered by adding it there; it may be read on one thread while another adds.
 */
package sdks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tracking.TrackingSdk;

public final class SdkRegistry {
    private static final SdkRegistry INSTANCE = new SdkRegistry();

    private final List<TrackingSdk> sdks = new CopyOnWriteArrayList<>();

    public static SdkRegistry getInstance() {
        return INSTANCE;
    }

    public List<TrackingSdk> getSdks() {
        return sdks;
    }
}
