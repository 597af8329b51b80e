/*
 * Writes the given mode into the layout params' cutout field, changing the passed object in place.
 */
package app.analytics;

import android.view.WindowManager;

public final
class DisplayCutoutUtils {

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams lp, int mode) {
        lp.layoutInDisplayCutoutMode = mode;
    }

}
