package com.zenvenix.maher4562;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {

    /** True on large and extra large screens. */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The width of the screen in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
