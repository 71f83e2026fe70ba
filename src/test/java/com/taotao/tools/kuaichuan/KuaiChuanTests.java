/*
 * Shared fixtures for the kuaichuan tests: a fixed payload, a content provider that serves it as
 * one picked file, byte sinks for MediaStore Downloads inserts and a proxy-free OkHttp client for
 * loopback. It also holds a callback recorder for LocalFileServer and two polling waits that
 * bridge Robolectric's paused main looper and the servers' real threads. installPickedFile must
 * run before PICKED is resolved, and captureDownloads before the first insert it should catch.
 */
package com.taotao.tools.kuaichuan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

/** Steps the kuaichuan tests share: a picked file, saved downloads, a loopback client. */
final class KuaiChuanTests {

    /**
     * UTF-8 makes this 21 bytes, five three-byte characters plus " hello", so byte length and
     * character count differ.
     */
    static final byte[] DATA = "你好，闪传 hello".getBytes(StandardCharsets.UTF_8);
    /**
     * The authority matches the one installPickedFile registers PickedFile under.
     */
    static final Uri PICKED = Uri.parse("content://kc.test/doc/7");

    /** Straight to 127.0.0.1, whatever proxy a test sets for the app. */
    static final OkHttpClient LOOPBACK = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build();

    private KuaiChuanTests() {
    }

    /** Runs the main looper until cond holds; server and download threads are real. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // The 10-second deadline counts wall-clock time, since the awaited work runs on real
        // threads.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling first runs the callbacks that server threads posted to the main looper, so
            // conditions on views can become true.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Fails unless, within 10 s, nothing listens on the loopback port any more: the socket the
     * accept thread is blocked on is released once that thread wakes, which a loaded machine delays.
     */
    static void assertRefused(int port) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                // A connection still succeeded; the pause gives the server thread time to wake
                // before the next try.
                Thread.sleep(50);
            } catch (IOException expected) {
                return; // refused: the server is down
            }
        }
        fail("still serving");
    }

    /** A document provider holding one picked file, a.txt. */
    static void installPickedFile() {
        Robolectric.setupContentProvider(PickedFile.class, "kc.test");
    }

    /** What MediaStore inserts under Downloads receive, in insert order. */
    static List<ByteArrayOutputStream> captureDownloads() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        List<ByteArrayOutputStream> saved = new ArrayList<>();
        // Ids 1 to 5 are registered, so index i receives the insert given id i + 1, and at most
        // five inserts per test are captured.
        for (int id = 1; id <= 5; id++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            saved.add(out);
            shadowOf(cr).registerOutputStream(
                    Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, String.valueOf(id)), out);
        }
        return saved;
    }

    /** Records what a server reports. */
    static class Events implements LocalFileServer.Callback {
        /**
         * Callbacks arrive on server threads, hence a synchronized list here and a volatile port
         * that waitFor reads on the test thread.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());
        volatile int port;

        @Override
        public void onStarted(int port) {
            this.port = port;
            seen.add("started");
        }

        @Override
        public void onStopped() {
            seen.add("stopped");
        }

        @Override
        public void onError(String message) {
            seen.add("error");
        }

        @Override
        public void onUploaded(String name) {
            seen.add("uploaded " + name);
        }
    }

    public static class PickedFile extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // SIZE gets the payload length as a long; every other requested column, the
                // display name among them, gets "a.txt".
                row[i] = OpenableColumns.SIZE.equals(projection[i]) ? (Object) (long) DATA.length : "a.txt";
            }
            c.addRow(row);
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Each open writes DATA into a new temp file and returns a read-only descriptor on
                // it.
                File f = File.createTempFile("picked", ".txt");
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(DATA);
                }
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // openFile may only throw FileNotFoundException, so a write failure is rethrown as
                // one.
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts, deletes and updates change nothing on this provider.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
