package com.taotao.utils.privacy;

import android.content.Context;

/**
 * The first-install flag: true until the user agrees to the privacy policy on the splash screen.
 */
public final class PrivacyUtil {

    private static final String PREFS = "privacy";
    private static final String KEY_FIRST_INSTALL = "first_install";

    private PrivacyUtil() {
    }

    public static boolean isFirstInstall(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_FIRST_INSTALL, true);
    }

    public static void setFirstInstall(Context context, boolean firstInstall) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_FIRST_INSTALL, firstInstall).apply();
    }
}
