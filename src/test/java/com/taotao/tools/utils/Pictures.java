package com.taotao.tools.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** For the image-tool tests: files to pick, the picker's answer, and the gallery's bytes. */
public final class Pictures {

    private Pictures() {
    }

    /** The bitmap as a PNG file in the cache folder. */
    public static Uri png(Context ctx, String name, Bitmap b) throws IOException {
        File f = new File(ctx.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /** Answers the picker the screen just opened with this item. */
    public static void pick(Activity screen, Uri item) {
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Catches the bytes of the next n gallery items. Without a MediaStore provider, Robolectric
     * numbers inserted items 1, 2, ... after the table's address.
     */
    public static ByteArrayOutputStream[] gallery(Context ctx, int n) {
        ByteArrayOutputStream[] items = new ByteArrayOutputStream[n];
        for (int i = 0; i < n; i++) {
            items[i] = new ByteArrayOutputStream();
            shadowOf(ctx.getContentResolver()).registerOutputStream(
                    Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1)), items[i]);
        }
        return items;
    }

    /** The display names and folders of what was inserted into the gallery, e.g. "Pictures/ImageCrop/CROP_….jpg". */
    public static String savedPath(Context ctx, int i) {
        ContentValues cv = shadowOf(ctx.getContentResolver()).getInsertStatements().get(i).getContentValues();
        return cv.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + cv.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
    }
}
