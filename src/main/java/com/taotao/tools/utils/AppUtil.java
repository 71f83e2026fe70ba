package com.taotao.tools.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Facts about the installed app: its distribution channel and version name.
 */
public final class AppUtil {

    /** Application meta-data that names the distribution channel, e.g. "official". */
    public static final String CHANNEL_META_KEY = "UMENG_CHANNEL";

    private AppUtil() {
    }

    /** The manifest's {@code UMENG_CHANNEL} application meta-data, or "" when it is missing. */
    public static String getChannel(Context context) {
        if (context == null) {
            return "";
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            Object value = meta == null ? null : meta.get(CHANNEL_META_KEY);
            // A purely numeric channel is parsed as a number, so it is read as an Object.
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The manifest's versionName, or "" when it cannot be read. */
    public static String getVersionName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
