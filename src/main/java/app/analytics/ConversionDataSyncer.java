/*
 * Routes attribution data to a handler chosen by an int source code. Codes 1 and 2 each select a
 * different handler, and any other code does nothing.
 */
package app.analytics;

import ai.solsavia.common.log.DevLogKt;

import java.util.Map;

public class ConversionDataSyncer {
	public final static String TAG = ConversionDataSyncer.class.getSimpleName() + ": ";

	public static void syncConversionData(int source, Object conversionData) {
		DevLogKt.logD(TAG + "syncConversionData: " + source +"\ndata: " + conversionData);

		AttributionCallback attributionCallback = null;
		// An unknown source leaves the callback null, so the data is logged but otherwise ignored.
		switch (source) {
			case 1:
				attributionCallback = new AppsFlyerAttributionSync();
				break;

			case 2:
				attributionCallback = new AdjustAttributionSync();
				break;
		}

		if (null != attributionCallback) {
			attributionCallback.onAttribution(conversionData);
		}
	}

	public static void syncConversionMap(int source, Map<String, Object> conversionMap) {
		ConversionTask task = null;
		// The map path builds a ConversionTask for the source and runs its sync on the calling
		// thread.
		switch (source) {
			case 1:
				task = new AppsFlyerDataSync(conversionMap);
				break;

			case 2:
				task = new AdjustDataSync(conversionMap);
				break;
		}
		if (task != null) {
			task.sync();
		}
	}
}
