/*
 * Two static reads of the current resources. isLargeScreen compares the masked screen size class
 * with LARGE, so XLARGE also counts. getScreenWidth returns the width in pixels.
 */
package com.caldedex.bugisoffline;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that ColumnGridLayoutManager sizes its columns by.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
