/*
 * Converts between dp and px using the display density, rounding by adding 0.5 before truncating,
 * and reads the screen width in pixels.
 */
package com.taotao.utils;

import android.content.Context;

public final class ViewUtil {

    private ViewUtil() {
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dip2px(Context context, float dp) {
        // For example, 10 dp at density 2.75 gives 27.5 + 0.5, truncated to 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
