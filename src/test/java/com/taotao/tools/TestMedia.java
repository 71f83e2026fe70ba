/*
 * A Robolectric ContentProvider standing in for the media store. Rows are kept in a static list,
 * row id = list index + 1, and each id has one file in the cache dir. A test calls install()
 * first, then add() to seed pictures and pick() to answer a screen's chooser. It then calls
 * await() until the screen's worker thread has posted, and checks the result with lastSaved(),
 * column() and read(). A screen's MediaStore inserts, updates and output streams land in the same
 * rows and files.
 */
package com.taotao.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The media store as the image tools' tests see it: rows with a file each, for the pictures a test
 * hands to a screen's picker and for what a screen saves through MediaStore.
 */
public class TestMedia extends ContentProvider {

    /**
     * Static, so the registered provider instance and the static helpers share it. Rows are never
     * removed, which keeps ids fixed until install() clears them.
     */
    private static final List<ContentValues> rows = new ArrayList<>();

    /** Registers an empty store under the media authority. */
    public static void install() {
        // Cleared before registering, so each test's ids start again at 1.
        rows.clear();
        Robolectric.setupContentProvider(TestMedia.class, MediaStore.AUTHORITY);
    }

    /** Adds a picture as the gallery would hold it and returns its content URI. */
    public static Uri add(String name, String mime, byte[] bytes) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        // Writes straight to the row's backing file, the same one openFile serves.
        try (FileOutputStream out = new FileOutputStream(file(ContentUris.parseId(uri)))) {
            out.write(bytes);
        }
        return uri;
    }

    public static byte[] encode(Bitmap b, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(format, quality, out);
        return out.toByteArray();
    }

    /** Presses the screen's pick button and answers its chooser with the given pictures. */
    public static void pick(Activity a, int buttonId, Uri... uris) {
        a.findViewById(buttonId).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        Intent inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        assertEquals("image/*", inner.getType());
        Intent data = new Intent();
        // One URI is returned as data; several are returned as ClipData, with the first in
        // newRawUri under an empty label.
        if (uris.length == 1) {
            data.setData(uris[0]);
        } else {
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            data.setClipData(clip);
        }
        // receiveResult delivers the answer to onActivityResult, and idling runs whatever the
        // screen posted to the main thread.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until a screen's worker thread has posted what the check waits for. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 60 s. It polls every 10 ms and idles the main looper each time, so
        // results the worker posts actually run.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the worker never finished");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The URI of the last row a screen saved (one with a relative path). */
    public static Uri lastSaved() {
        // Walks back from the newest row. add() never sets RELATIVE_PATH, while PictureStore.save
        // sets it on API 29+. Index i − 1 is id i; for example, with 3 rows where only the second
        // has a path, the result is id 2.
        for (int i = rows.size(); i > 0; i--) {
            if (rows.get(i - 1).containsKey(MediaStore.MediaColumns.RELATIVE_PATH)) {
                return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i);
            }
        }
        throw new AssertionError("nothing saved");
    }

    /** Reads a column of a row back through the ContentResolver. */
    public static String column(Uri uri, String name) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{name}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    public static byte[] read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads until read returns 0 or -1, the end of the file.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    public static Bitmap decode(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static File file(long id) {
        // For example, id 3 maps to media_3.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "media_" + id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores a copy, so later changes to the caller's values do not alter the row; the new
        // list size is the new row's id.
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Merges into the row; for example, IS_PENDING 0 overwrites the 1 stored at insert.
        rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        long id = ContentUris.parseId(uri);
        ContentValues row = rows.get((int) id - 1);
        MatrixCursor c = new MatrixCursor(projection);
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // SIZE comes from the backing file's length; every other column comes from the row and
            // is null when absent.
            values[i] = OpenableColumns.SIZE.equals(projection[i]) ? file(id).length() : row.get(projection[i]);
        }
        c.addRow(values);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes nothing and reports 0 rows.
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // Mode strings such as "r" or "w" are parsed to file modes; "w" creates the file, so bytes
        // from openOutputStream end up where read() and openInputStream find them.
        return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }
}
