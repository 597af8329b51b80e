/*
 * Forwards fragment lifecycle events to a shared set of FragmentLifecycleListener objects that any
 * code can add or remove at any time. Each dispatch first checks `FragmentUtils.isFragment` and
 * ignores any object that fails the check. View creation is delivered at once on the caller's
 * thread. Pause, resume, start, stop, the visible hint and hidden changes are instead queued
 * through `SingleThreadUtils` and delivered later. All failures are swallowed, so dispatch never
 * throws back into the fragment code that called it.
 */
package ai.solsavia.analyse.aop;

import ai.solsavia.analyse.util.SingleThreadUtils;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Keep;

import app.analytics.FragmentLifecycleListener;
import app.analytics.FragmentUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Keep
public final class EmFragmentTrackHelper {
    /**
     * A copy-on-write set, so listeners are held once by equals. Each dispatch loop iterates over
     * a snapshot, so adding or removing a listener during a dispatch cannot throw
     * ConcurrentModificationException. The cost is that every add or remove copies the whole
     * array.
     */
    private static final Set<FragmentLifecycleListener> FRAGMENT_CALLBACKS =
            new CopyOnWriteArraySet<>();

    /**
     * A null listener is ignored. Adding a listener that is already registered leaves the set
     * unchanged.
     */
    public static final void addFragmentCallbacks(FragmentLifecycleListener listener) {
        if (listener != null) {
            FRAGMENT_CALLBACKS.add(listener);
        }
    }

    /**
     * Unlike the other track methods, this one runs synchronously on the caller's thread. Each
     * listener has its own try, so one listener that throws does not stop the others.
     */
    public static final void onFragmentViewCreated(Object fragment, View view, Bundle savedInstanceState) {
        if (fragment != null) {
            try {
                if (!FragmentUtils.isFragment(fragment)) {
                    return;
                }
                for (FragmentLifecycleListener listener : FRAGMENT_CALLBACKS) {
                    try {
                        listener.onViewCreated(fragment, view, savedInstanceState);
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * A null listener is ignored. Removing a listener that is not registered does nothing.
     */
    public static final void removeFragmentCallbacks(FragmentLifecycleListener listener) {
        if (listener != null) {
            FRAGMENT_CALLBACKS.remove(listener);
        }
    }

    /**
     * Checks the fragment and runs the listeners inside the executor task, not in the caller. Each
     * listener has its own try, so one listener that throws does not stop the others.
     */
    public static final void trackFragmentPause(Object fragment) {
        if (fragment != null) {
            SingleThreadUtils.Companion.execute(() -> {
                if (!FragmentUtils.isFragment(fragment)) {
                    return;
                }
                for (FragmentLifecycleListener listener : FRAGMENT_CALLBACKS) {
                    try {
                        listener.onPause(fragment);
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
    }

    public static final void trackFragmentResume(Object fragment) {
        if (fragment != null) {
            SingleThreadUtils.Companion.execute(() -> {
                if (!FragmentUtils.isFragment(fragment)) {
                    return;
                }
                for (FragmentLifecycleListener listener : FRAGMENT_CALLBACKS) {
                    try {
                        listener.onResume(fragment);
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
    }

    public static final void trackFragmentSetUserVisibleHint(Object fragment, boolean isVisibleToUser) {
        if (fragment != null) {
            SingleThreadUtils.Companion.execute(() -> {
                if (!FragmentUtils.isFragment(fragment)) {
                    return;
                }
                for (FragmentLifecycleListener listener : FRAGMENT_CALLBACKS) {
                    try {
                        listener.setUserVisibleHint(fragment, isVisibleToUser);
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
    }

    public static final void trackFragmentStart(Object fragment) {
        if (fragment != null) {
            SingleThreadUtils.Companion.execute(() -> {
                if (!FragmentUtils.isFragment(fragment)) {
                    return;
                }
                for (FragmentLifecycleListener listener : FRAGMENT_CALLBACKS) {
                    try {
                        listener.onStart(fragment);
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
    }

    public static final void trackFragmentStop(Object fragment) {
        if (fragment != null) {
            SingleThreadUtils.Companion.execute(() -> {
                if (!FragmentUtils.isFragment(fragment)) {
                    return;
                }
                for (FragmentLifecycleListener listener : FRAGMENT_CALLBACKS) {
                    try {
                        listener.onStop(fragment);
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
    }

    /**
     * Follows the same pattern as the other track methods: queue the task, check `isFragment`,
     * then call each listener inside its own try.
     */
    public static final void trackOnHiddenChanged(Object fragment, boolean hidden) {
        SingleThreadUtils.Companion.execute(() -> {
            if (!FragmentUtils.isFragment(fragment)) {
                return;
            }
            for (FragmentLifecycleListener listener : FRAGMENT_CALLBACKS) {
                try {
                    listener.onHiddenChanged(fragment, hidden);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * The private constructor means INSTANCE, created in the static initializer, is the only
     * instance, even though every method is static.
     */
    private EmFragmentTrackHelper() {
    }

    public static final EmFragmentTrackHelper INSTANCE;

    static {
        INSTANCE = new EmFragmentTrackHelper();
    }
}
