/*
 * Each call creates fresh FragmentPageTracker and FragmentPageTimeTracker instances and adds them,
 * in that order, to EmFragmentTrackHelper.
 */
package app.analytics;

import ai.solsavia.analyse.aop.EmFragmentTrackHelper;

public class FragmentTrackRegistrar {
	public void registerFragmentCallbacks() {
		EmFragmentTrackHelper.addFragmentCallbacks(new FragmentPageTracker());
		EmFragmentTrackHelper.addFragmentCallbacks(new FragmentPageTimeTracker());
	}
}
