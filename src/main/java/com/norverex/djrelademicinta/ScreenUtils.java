package com.norverex.djrelademicinta;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen queries for layout decisions.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * True when the configuration's screen-size class is large or bigger.
     */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
