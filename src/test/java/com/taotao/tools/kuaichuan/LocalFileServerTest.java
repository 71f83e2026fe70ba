/*
 * Drives LocalFileServer directly over loopback, with no file to share. The first test checks the
 * error statuses for unknown paths, wrong methods and malformed uploads. It then checks how a
 * multipart upload's file names are cleaned and where each part's bytes land. The second test
 * checks the start and stop lifecycle through the callbacks an Events recorder collects.
 */
package com.taotao.tools.kuaichuan;

import static com.taotao.tools.kuaichuan.KuaiChuanTests.LOOPBACK;
import static com.taotao.tools.kuaichuan.KuaiChuanTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class LocalFileServerTest {

    /**
     * Returns only the status code; try-with-resources closes the response so no connection is
     * left open.
     */
    private static int status(String url, String method, RequestBody body) throws Exception {
        try (Response r = LOOPBACK.newCall(new Request.Builder().url(url).method(method, body).build()).execute()) {
            return r.code();
        }
    }

    @Test
    public void badRequestsGetErrorStatusesAndUploadNamesAreCleaned() throws Exception {
        List<ByteArrayOutputStream> saved = KuaiChuanTests.captureDownloads();
        KuaiChuanTests.Events ev = new KuaiChuanTests.Events();
        // A null file, name and type with size -1 mean nothing is shared, so /f answers 404.
        LocalFileServer server = new LocalFileServer(RuntimeEnvironment.getApplication(), null, null, -1L, null, ev);
        server.start();
        waitFor(() -> ev.port > 0);
        String base = "http://127.0.0.1:" + ev.port;

        assertEquals(404, status(base + "/f", "GET", null));
        assertEquals(405, status(base + "/upload", "GET", null));
        assertEquals(405, status(base + "/", "POST", RequestBody.create(null, "x")));
        // A POST to /upload that is not multipart is a bad request.
        assertEquals(400, status(base + "/upload", "POST", RequestBody.create(MediaType.parse("text/plain"), "x")));
        // A body that ends inside its part: nothing is kept or reported.
        RequestBody cut = RequestBody.create(MediaType.parse("multipart/form-data; boundary=zz"),
                "--zz\r\nContent-Disposition: form-data; name=\"file\"; filename=\"cut.txt\"\r\n\r\nabc");
        // The server must stay up after rejecting a malformed body.
        assertEquals(400, status(base + "/upload", "POST", cut));
        assertTrue(server.isRunning());

        // The plain note field is not a file and produces no callback; seen.get(0) is "started",
        // so the three file parts report at indices 1 to 3.
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("note", "a plain field")
                .addFormDataPart("file", "../../etc/x.txt", RequestBody.create(null, "1"))
                .addFormDataPart("file", "C:\\Users\\me\\y..z.txt", RequestBody.create(null, "--zz\r\n2"))
                .addFormDataPart("file", "", RequestBody.create(null, ""))
                .build();
        assertEquals(200, status(base + "/upload", "POST", form));
        // Directory parts are dropped, so "../../etc/x.txt" is saved as x.txt.
        assertEquals("uploaded x.txt", ev.seen.get(1));
        // A Windows path loses its folders too, and the ".." inside the name becomes an
        // underscore.
        assertEquals("uploaded y_z.txt", ev.seen.get(2));
        // An empty name is replaced by file_ followed by digits, with a .bin extension.
        assertTrue(ev.seen.get(3).matches("uploaded file_\\d+\\.bin"));
        // The cut upload took the first insert and was deleted again.
        assertEquals("1", saved.get(1).toString("UTF-8"));
        // This body repeats the cut request's boundary text but not this form's boundary, so it is
        // stored verbatim.
        assertEquals("--zz\r\n2", saved.get(2).toString("UTF-8"));
        List<ShadowContentResolver.DeleteStatement> deleted =
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getDeleteStatements();
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1", deleted.get(0).getUri().toString());
        server.stop();
    }

    @Test
    public void stopEndsServingAndNoCallbackFollowsIt() throws Exception {
        KuaiChuanTests.Events ev = new KuaiChuanTests.Events();
        LocalFileServer server = new LocalFileServer(RuntimeEnvironment.getApplication(), null, null, -1L, null, ev);
        server.stop();
        // Start does not undo an earlier stop: nothing runs and no callback fires.
        server.start();
        Thread.sleep(200);
        assertFalse(server.isRunning());
        assertTrue(ev.seen.isEmpty());

        KuaiChuanTests.Events quick = new KuaiChuanTests.Events();
        LocalFileServer stoppedAtOnce = new LocalFileServer(RuntimeEnvironment.getApplication(), null, null, -1L, null, quick);
        stoppedAtOnce.start();
        assertTrue(stoppedAtOnce.isRunning());
        stoppedAtOnce.stop();
        List<String> atStop = new ArrayList<>(quick.seen);
        Thread.sleep(300);
        // Nothing may arrive after stop returns, and what arrived before must be either nothing or
        // exactly started then stopped.
        assertEquals(atStop, quick.seen);
        assertTrue(atStop.isEmpty() || atStop.equals(Arrays.asList("started", "stopped")));

        LocalFileServer running = new LocalFileServer(RuntimeEnvironment.getApplication(), null, null, -1L, null, ev);
        running.start();
        waitFor(() -> ev.port > 0);
        running.stop();
        // A second stop adds no second stopped event.
        running.stop();
        assertFalse(running.isRunning());
        assertEquals(Arrays.asList("started", "stopped"), ev.seen);
    }
}
