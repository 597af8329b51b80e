/*
 * Callback contract for fragment lifecycle and visibility changes. Fragments are passed as Object,
 * so implementations are not tied to one fragment class.
 */
package app.analytics;

import android.os.Bundle;
import android.view.View;

/**
 * Fragment 生命周期监听
 */
public
interface FragmentLifecycleListener {
	void onCreate(Object fragment);
	void onViewCreated(Object fragment, View view, Bundle savedInstanceState);
	void onResume(Object fragment);
	void onPause(Object fragment);
	void onDestroy(Object fragment);
	void setUserVisibleHint(Object fragment, boolean isVisibleToUser);
	void onHiddenChanged(Object fragment, boolean hidden);

	default void onStart(Object fragment) {
	}

	default void onStop(Object fragment) {
	}
}
