package com.prinetra.pj;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Measures the display for the grid's column count.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * @return <code>true</code> when the display is wider than its base width, e.g. in landscape
     */
    static boolean shouldAdjustSpanCount(Context context) {
        // On a square display both sides are equal, so this is false.
        return context.getResources().getDisplayMetrics().widthPixels > getBaseWidth(context);
    }

    /**
     * @return the display's narrower side in pixels, its width in portrait
     */
    static int getBaseWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080x1920 display gives 1080 in portrait and in landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
