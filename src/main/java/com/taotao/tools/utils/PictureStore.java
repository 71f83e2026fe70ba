package com.taotao.tools.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Picking, decoding and saving to the gallery for the grid-split, crop and video-GIF screens, the
 * way the other image tools do it: ACTION_GET_CONTENT through a chooser, a sampled decode, and
 * MediaStore into Pictures/&lt;folder&gt; (a file there plus a scan below API 29, after asking
 * for the storage permission).
 */
public final class PictureStore {

    /** Writes the file's bytes. */
    public interface Writer {
        void write(OutputStream os) throws IOException;
    }

    private PictureStore() {
    }

    /**
     * Wires the pick button to the picker (answered in onActivityResult under reqPick) and the save
     * button to onSave, which below API 29 first asks for the storage permission (answered under
     * reqStorage, see {@link #onStorageResult}).
     */
    public static void bindButtons(Activity activity, View pick, String mimeType, String title, int reqPick,
                                   View save, int reqStorage, Runnable onSave) {
        pick.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(mimeType);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(Intent.createChooser(intent, title), reqPick);
        });
        save.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT < 29 && ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqStorage);
            } else {
                onSave.run();
            }
        });
    }

    /** The picked item when this activity result answers the picker of reqPick, else null. */
    public static Uri picked(int requestCode, int resultCode, Intent data, int reqPick) {
        // The chooser can return RESULT_OK without a URI.
        if (requestCode != reqPick || resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        return data.getData();
    }

    /** Runs onSave when this permission result grants storage under reqStorage, or toasts deniedText. */
    public static void onStorageResult(Context ctx, int requestCode, int[] grantResults, int reqStorage,
                                       Runnable onSave, int deniedText) {
        if (requestCode != reqStorage) {
            return;
        }
        // grantResults is empty when the request is cancelled.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onSave.run();
        } else {
            Toast.makeText(ctx, deniedText, Toast.LENGTH_SHORT).show();
        }
    }

    /** Decodes with the sample halved until both sides fit maxSide; null when it is no image. */
    public static Bitmap decodeSampled(Context ctx, Uri uri, int maxSide) throws IOException {
        ContentResolver cr = ctx.getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = cr.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sample = 1;
        while (bounds.outWidth / sample > maxSide || bounds.outHeight / sample > maxSide) {
            sample *= 2;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = sample;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream in = cr.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, opt);
        }
    }

    /** A file name of the prefix, the time to the second and the suffix, e.g. CROP_20240101_120000.jpg. */
    public static String timedName(String prefix, String suffix) {
        return prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + suffix;
    }

    /** Saves as JPEG, transparent pixels on white, since JPEG has no alpha. */
    public static boolean saveJpeg(Context ctx, Bitmap bm, String folder, String name) {
        Bitmap toSave = bm;
        if (bm.hasAlpha()) {
            toSave = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(toSave);
            c.drawColor(Color.WHITE);
            c.drawBitmap(bm, 0, 0, null);
        }
        final Bitmap out = toSave;
        boolean ok = save(ctx, folder, name, "image/jpeg", os -> {
            if (!out.compress(Bitmap.CompressFormat.JPEG, 92, os)) {
                throw new IOException("compress");
            }
        });
        if (out != bm) {
            out.recycle();
        }
        return ok;
    }

    /** Writes a new gallery item Pictures/folder/name; false when anything fails. */
    public static boolean save(Context ctx, String folder, String name, String mimeType, Writer writer) {
        ContentResolver cr = ctx.getContentResolver();
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                cv.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folder);
                // Hidden from other apps until the bytes are written.
                cv.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) {
                    return false;
                }
                try (OutputStream os = cr.openOutputStream(uri)) {
                    if (os == null) {
                        cr.delete(uri, null, null);
                        return false;
                    }
                    writer.write(os);
                } catch (IOException | RuntimeException e) {
                    // The unfinished entry is deleted rather than left pending.
                    cr.delete(uri, null, null);
                    throw e;
                }
                cv.clear();
                cv.put(MediaStore.Images.Media.IS_PENDING, 0);
                cr.update(uri, cv, null, null);
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), folder);
                if (!dir.exists() && !dir.mkdirs()) {
                    return false;
                }
                File f = new File(dir, name);
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    writer.write(fos);
                }
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
                cv.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
