package com.taotao.utils;

import android.content.Context;
import android.os.Build;

public final class PhoneUtils {

    private PhoneUtils() {
    }

    /** True on OPPO-made phones (OPPO, and its brands that report OPPO as maker). */
    public static boolean isOppo(Context context) {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER) || "oppo".equalsIgnoreCase(Build.BRAND);
    }
}
