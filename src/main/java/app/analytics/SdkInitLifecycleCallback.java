/*
 * Delays SDK initialization until an activity is created. The first creation seen while the
 * manager is waiting clears the waiting flag, unregisters this callback, and runs initWhenResumed
 * through ExecutorUtils with the stored key and listener.
 */
package app.analytics;

import ai.solsavia.analyse.InitListener;
import ai.solsavia.analyse.core.InitManager;
import ai.solsavia.common.LifecycleManager;
import ai.solsavia.common.utils.ExecutorUtils;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public
class SdkInitLifecycleCallback extends ActivityLifecycleAdapter {
	public final InitManager manager;
	public final String appKey;
	public final InitListener listener;

	public SdkInitLifecycleCallback(InitManager manager, String appKey, InitListener listener) {
		this.manager = manager;
		this.appKey = appKey;
		this.listener = listener;
	}

	private void initSdk(String appKey, InitListener listener) {
		manager.initWhenResumed(appKey, listener);
	}

	@Override
	public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
		// The flag is cleared before initialization is scheduled, so any later activity creation
		// skips it, even if this callback is still registered.
		if (manager.waitingForActivity) {
			InitManager.setWaitingForActivity(manager, false);
			LifecycleManager.removeOnActivityLifecycleCallback(this);
			ExecutorUtils.execute(() -> initSdk(appKey, listener));
		}
	}
}
