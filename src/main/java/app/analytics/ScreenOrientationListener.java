/*
 * Converts raw sensor angles into one of four orientation values, 0, 90, 180 or 270, and keeps the
 * result in a public field, which EventTracker adds to events as "#screen_orientation" while
 * rotationEnabled is set.
 */
package app.analytics;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

/**
 * 屏幕朝向监听
 *
 */

public final class ScreenOrientationListener extends OrientationEventListener {

	// current effective orientation; read by EventTracker on its own thread
	public volatile int orientation;
	public volatile boolean rotationEnabled;

	public ScreenOrientationListener(Context context, int rate) {
		super(context, rate);
		// Until the sensor reports, the screen's configured orientation stands in.
		try {
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				orientation = 90;
			}
		} catch (Throwable ignored) {
		}
	}

	@Override
	public void onOrientationChanged(int rotation) {
		// An unknown angle leaves the last stored orientation unchanged.
		if(rotation == OrientationEventListener.ORIENTATION_UNKNOWN) {
			return;
		}

		final int PORTRAIT = 0, LANDSCAPE_NORMAL = 90, REVERSE_PORTRAIT = 180, LANDSCAPE_REVERSE = 270;

		// Each value covers a 90-degree sector centred on it. For example, 350 and 30 map to 0,
		// 100 to 90, 200 to 180 and 300 to 270.
		boolean isPortrait = (315 <= rotation && rotation < 360) || (0 <= rotation && rotation < 45);
		if (isPortrait) {
			orientation = PORTRAIT;
		}
		else if (45 <= rotation && rotation < 135) {
			orientation = LANDSCAPE_NORMAL;
		}
		else if (135 <= rotation && rotation < 225) {
			orientation = REVERSE_PORTRAIT;
		}
		else if (225 <= rotation && rotation < 315) {
			orientation = LANDSCAPE_REVERSE;
		}
	}

}
