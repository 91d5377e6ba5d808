/*
 * Overrides the app's shared display metrics so layouts see an xhdpi screen and, in portrait or
 * landscape, a size of 1440 pixels across and 2560 or 2960 along, then wraps the context in a
 * DisplayScaler. scaleDisplay picks the longer side from the real aspect ratio and caches that
 * choice in scaleMode. setForcedOrientation replaces the configuration's orientation for later
 * calls, and resetDisplay returns the metrics to DisplayMetrics defaults.
 */
package com.menu;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DisplayScaler extends ContextWrapper {
    /**
     * Stays -1 until a scaleDisplay call in portrait or landscape, then holds 1 for tall screens
     * and 0 otherwise, kept even if the orientation later changes.
     */
    private static int scaleMode = -1;
    // -1 means: use the orientation from the current configuration
    private static int forcedOrientation = -1;

    public DisplayScaler(Context context) {
        super(context);
    }

    public static void setForcedOrientation(int orientation) {
        forcedOrientation = orientation;
    }

    public static DisplayScaler scaleDisplay(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        int orientation = forcedOrientation != -1
                ? forcedOrientation : resources.getConfiguration().orientation;

        // Portrait 1080x2340 gives 2340/1080 = 2.17 > 2.05, so 1; portrait 1080x1920 gives 1.78,
        // so 0; landscape 2340x1080 gives 0.46 < 0.49, so 1.
        if (scaleMode == -1) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                scaleMode = (metrics.heightPixels / (float) metrics.widthPixels) > 2.05 ? 1 : 0;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                scaleMode = (metrics.heightPixels / (float) metrics.widthPixels) < 0.49 ? 1 : 0;
        }

        // Scale to 1440x2560/1440x2960
        metrics.density = metrics.scaledDensity = 2.0f;
        metrics.densityDpi = DisplayMetrics.DENSITY_XHIGH;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            metrics.heightPixels = (scaleMode != 0) ? 2960 : 2560;
            metrics.widthPixels = 1440;
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            metrics.heightPixels = 1440;
            metrics.widthPixels = (scaleMode != 0) ? 2960 : 2560;
        }

        metrics.scaledDensity = 2;
        metrics.xdpi = 521;
        metrics.ydpi = 521;

        metrics.setTo(metrics);

        return new DisplayScaler(context);
    }

    /**
     * Gives back the context that a DisplayScaler wraps, else the context itself.
     */
    public static Context originalContext(Context context) {
        return context instanceof DisplayScaler ? ((DisplayScaler) context).getBaseContext() : context;
    }

    /**
     * Leaves scaleMode and forcedOrientation as they are, so a later scaleDisplay reuses the
     * cached choice.
     */
    public static DisplayScaler resetDisplay(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        metrics.setToDefaults();
        return new DisplayScaler(context);
    }
}
