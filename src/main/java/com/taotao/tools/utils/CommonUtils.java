package com.taotao.tools.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Small helpers used by the About and Settings screens.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /** The app's versionName, e.g. "1.0.0"; "" when it cannot be read. */
    public static String getVersionName(Context context) {
        return AppUtil.getVersionName(context);
    }

    /**
     * Opens the system share sheet for plain text. {@code title} is the chooser title and the
     * subject; {@code text} is the shared body.
     */
    public static void shareContent(Context context, String title, String text) {
        if (context == null) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
