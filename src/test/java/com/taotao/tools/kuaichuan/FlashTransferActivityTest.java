/*
 * Exercises the file flash-transfer screen in both directions over real sockets. In send mode, a
 * file picked from the KuaiChuanTests provider is served over HTTP and fetched on loopback until
 * the toggle stops it. In receive mode, a scanned LAN address is downloaded into
 * Download/KuaiChuan, reached through a proxy that is the test's own LocalFileServer. The third
 * test covers the camera permission and the scans the screen must reject. The scan helper stands
 * in for the barcode scanner by answering its result request, and restoreProxies undoes the global
 * proxy selector that the download test installs.
 */
package com.taotao.tools.kuaichuan;

import static com.taotao.tools.ToolScreens.text;
import static com.taotao.tools.kuaichuan.KuaiChuanTests.DATA;
import static com.taotao.tools.kuaichuan.KuaiChuanTests.LOOPBACK;
import static com.taotao.tools.kuaichuan.KuaiChuanTests.PICKED;
import static com.taotao.tools.kuaichuan.KuaiChuanTests.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.ToolScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class FlashTransferActivityTest {

    /**
     * Captured when the test instance is built, before any test replaces the JVM-wide default.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();

    @After
    public void restoreProxies() {
        // ProxySelector.setDefault is global to the JVM, so without this the loopback proxy would
        // carry over into later tests.
        ProxySelector.setDefault(systemProxies);
    }

    /** The scanner returns raw as the QR's contents. */
    private static void scan(FlashTransferActivity a, String raw) {
        a.findViewById(R.id.btn_scan).performClick();
        // The screen must have launched the zxing capture activity for a result; the reply then
        // carries raw in the SCAN_RESULT extra, as the real scanner's would.
        ShadowActivity.IntentForResult scanner = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", raw));
    }

    @Test
    public void sendsPickedFileOverHttpUntilStopped() throws Exception {
        KuaiChuanTests.installPickedFile();
        FlashTransferActivity a = ToolScreens.open("文件闪传", FlashTransferActivity.class);
        Button toggle = a.findViewById(R.id.btn_share_toggle);
        toggle.performClick();
        // Starting with nothing picked only shows this toast.
        assertEquals("请先选择文件", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.btn_pick).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser's reply carries the provider URI, so the name and size come from
        // PickedFile's query: 21 bytes, since DATA is five three-byte UTF-8 characters, a space
        // and "hello".
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
        assertEquals("a.txt（" + DATA.length + " B）", text(a, R.id.tv_file));

        toggle.performClick();
        TextView url = a.findViewById(R.id.tv_url);
        // The server runs on its own thread; waitFor idles the main looper until the started
        // server has made the URL visible.
        waitFor(() -> url.getVisibility() == View.VISIBLE);
        assertEquals("停止", toggle.getText().toString());
        assertNotNull(((ImageView) a.findViewById(R.id.iv_qr)).getDrawable());
        // The screen shows the LAN address; the test only ever talks to loopback on its port.
        URI shown = URI.create(url.getText().toString());
        assertEquals("http://" + LanIpHelper.getLanIpv4() + ":" + shown.getPort() + "/f", shown.toString());
        String base = "http://127.0.0.1:" + shown.getPort();
        // LOOPBACK bypasses any proxy; the expected headers come from the provider's type, DATA's
        // length and the picked name.
        try (Response r = LOOPBACK.newCall(new Request.Builder().url(base + "/f").build()).execute()) {
            assertEquals(200, r.code());
            assertEquals("text/plain", r.header("Content-Type"));
            assertEquals(String.valueOf(DATA.length), r.header("Content-Length"));
            assertTrue(r.header("Content-Disposition").startsWith("attachment; filename=\"a.txt\""));
            assertArrayEquals(DATA, r.body().bytes());
        }
        try (Response r = LOOPBACK.newCall(new Request.Builder().url(base + "/").build()).execute()) {
            assertTrue(r.body().string().contains("<a href=\"/f\">"));
        }

        toggle.performClick();
        assertEquals(View.GONE, url.getVisibility());
        assertEquals("开始", toggle.getText().toString());
        // Stopping must close the listening socket, not just hide the URL.
        KuaiChuanTests.assertRefused(shown.getPort());
    }

    @Test
    public void scannedLanAddressDownloadsIntoKuaiChuan() throws Exception {
        KuaiChuanTests.installPickedFile();
        AtomicInteger senderPort = new AtomicInteger();
        // The sender shares the same picked file under a name with a space and non-ASCII
        // characters, which must reach the saved row unchanged.
        LocalFileServer sender = new LocalFileServer(RuntimeEnvironment.getApplication(), PICKED, "报告 1.txt",
                DATA.length, "text/plain", new KuaiChuanTests.Events() {
                    @Override
                    public void onStarted(int port) {
                        // Only onStarted is overridden; the other Events callbacks still record
                        // into seen.
                        senderPort.set(port);
                    }
                });
        sender.start();
        // The port is known only once the sender's thread has bound it.
        waitFor(() -> senderPort.get() > 0);
        // The sending phone's LAN address cannot be reached from here, so the app's HTTP goes
        // through a proxy on loopback: the sender itself, which takes the absolute-form request.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(
                        new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", senderPort.get())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        // Registered before the screen opens, so the first Downloads insert writes into
        // saved.get(0).
        List<ByteArrayOutputStream> saved = KuaiChuanTests.captureDownloads();
        FlashTransferActivity a = ToolScreens.open("文件闪传", FlashTransferActivity.class);
        a.findViewById(R.id.chip_recv).performClick();
        // Granted up front, so the scan button goes straight to the scanner instead of asking for
        // the permission.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        scan(a, "http://192.168.43.1:" + senderPort.get() + "/f");
        waitFor(() -> text(a, R.id.tv_recv_status).startsWith("接收完成"));
        assertEquals("接收完成，已存到 Download/KuaiChuan\n报告 1.txt", text(a, R.id.tv_recv_status));
        assertArrayEquals(DATA, saved.get(0).toByteArray());
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(a.getContentResolver()).getInsertStatements();
        // The last insert is the download's row, whose name and relative path are checked.
        ContentValues v = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals("报告 1.txt", v.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download/KuaiChuan", v.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        sender.stop();
    }

    @Test
    public void refusesScansThatAreNotLanAddressesAndNeedsTheCamera() {
        FlashTransferActivity a = ToolScreens.open("文件闪传", FlashTransferActivity.class);
        a.findViewById(R.id.chip_recv).performClick();
        a.findViewById(R.id.btn_scan).performClick();
        // Without the permission, scanning asks for the camera first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要相机权限才能扫码", ShadowToast.getTextOfLatestToast());

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Each of these must be refused: loopback by number and by name, https, two addresses just
        // outside the private 172.16 to 172.31 range, a public address, and text that is not a
        // URL.
        String[] refused = {"http://127.0.0.1:8080/f", "http://localhost:8080/f", "https://192.168.1.5:8080/f",
                "http://172.32.0.1:8080/f", "http://172.15.0.1/f", "http://8.8.8.8/f", "hello"};
        for (String raw : refused) {
            // Cleared each time, so the latest toast must come from this scan.
            ShadowToast.reset();
            scan(a, raw);
            // The raw string is the failure message, which names the scan that was accepted.
            assertEquals(raw, "不是有效的局域网快传地址", ShadowToast.getTextOfLatestToast());
        }
        // After every refusal no download has begun: the status stays empty and scanning stays
        // possible.
        assertEquals("", text(a, R.id.tv_recv_status));
        assertTrue(a.findViewById(R.id.btn_scan).isEnabled());
    }
}
