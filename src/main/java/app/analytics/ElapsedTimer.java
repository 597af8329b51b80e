/*
 * Captures SystemClock.elapsedRealtime() once, at construction, into startTime; the no-argument
 * constructor goes through the mask constructor with bit 0 set.
 */
package app.analytics;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public final class ElapsedTimer {

    public final long startTime;

    public ElapsedTimer() {
        this(null, 1);
    }

    public ElapsedTimer(TimeUnit unit) {
        startTime = SystemClock.elapsedRealtime();
    }

    // Bit 0 of defaultsMask selects the default unit (milliseconds)
    public ElapsedTimer(TimeUnit unit, int defaultsMask) {
        this((defaultsMask & 1) != 0 ? TimeUnit.MILLISECONDS : null);
    }
}
