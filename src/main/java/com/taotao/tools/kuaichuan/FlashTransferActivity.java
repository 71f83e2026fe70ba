package com.taotao.tools.kuaichuan;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 快传：发方展示 HTTP 直链 + 二维码，收方扫码后下载。
 * <p>不依赖中心服务器，仅需同一 Wi‑Fi / 热点。
 */
public class FlashTransferActivity extends BaseActivity {

    /**
     * Request codes that tell the file picker result apart from the camera and storage permission
     * replies.
     */
    private static final int REQ_PICK = 5401;
    private static final int REQ_CAMERA = 5402;
    private static final int REQ_STORAGE = 5403;
    /**
     * Size cap for both sending and receiving: 200 × 1024 × 1024 = 209,715,200 bytes.
     */
    private static final long MAX_BYTES = 200L * 1024 * 1024;

    private Button chipSend;
    private Button chipRecv;
    private LinearLayout panelSend;
    private LinearLayout panelRecv;
    private TextView tvFile;
    private TextView tvUrl;
    private TextView tvRecvStatus;
    private ImageView ivQr;
    private Button btnShareToggle;
    private Button btnScan;

    /**
     * Metadata of the picked file. fileSize stays -1 when the provider reports no size, and such a
     * file passes the size checks in startShare and onActivityResult.
     */
    private Uri fileUri;
    private String fileName;
    private long fileSize = -1L;
    private String mimeType;

    /**
     * Non-null only between startServer and stopShare. Its isRunning state decides whether the
     * share button starts or stops, and whether picking is allowed.
     */
    private LocalFileServer server;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set first in onDestroy, so runnables already posted to main skip touching the views of a
     * destroyed activity.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Used by every download. retryOnConnectionFailure(true) lets OkHttp retry after a connection
     * failure.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .build();

    /**
     * Read and written only on the main thread. It blocks a second scan or download until the
     * worker's result runnable clears it.
     */
    private boolean downloading;
    /**
     * Holds the scanned link while the storage permission dialog is open, so
     * onRequestPermissionsResult can resume the download.
     */
    private String pendingDownloadUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash_transfer);
        showToolbar(getString(R.string.tool_flash_transfer));

        chipSend = findViewById(R.id.chip_send);
        chipRecv = findViewById(R.id.chip_recv);
        panelSend = findViewById(R.id.panel_send);
        panelRecv = findViewById(R.id.panel_recv);
        tvFile = findViewById(R.id.tv_file);
        tvUrl = findViewById(R.id.tv_url);
        tvRecvStatus = findViewById(R.id.tv_recv_status);
        ivQr = findViewById(R.id.iv_qr);
        btnShareToggle = findViewById(R.id.btn_share_toggle);
        btnScan = findViewById(R.id.btn_scan);

        chipSend.setOnClickListener(v -> showMode(true));
        chipRecv.setOnClickListener(v -> showMode(false));

        findViewById(R.id.btn_pick).setOnClickListener(v -> pickFile());
        btnShareToggle.setOnClickListener(v -> toggleShare());
        btnScan.setOnClickListener(v -> startScan());

        // Starts in send mode. showMode also runs stopShare, which at this point only resets the
        // share views.
        showMode(true);

        AdEnv.initBannerAd(this);
    }

    /**
     * Switching tabs always stops any running share, so the sender's link never stays live while
     * the receive panel is shown.
     */
    private void showMode(boolean sendMode) {
        panelSend.setVisibility(sendMode ? View.VISIBLE : View.GONE);
        panelRecv.setVisibility(sendMode ? View.GONE : View.VISIBLE);
        styleChip(chipSend, sendMode);
        styleChip(chipRecv, !sendMode);
        stopShare();
    }

    private void styleChip(Button b, boolean selected) {
        b.setTextColor(getResources().getColor(selected ? R.color.keyImp : R.color.text_secondary));
        // The unselected chip is dimmed to 75% opacity as well as recoloured.
        b.setAlpha(selected ? 1f : 0.75f);
    }

    private void pickFile() {
        // Changing the file while serving is refused; the user must stop the share first.
        if (server != null && server.isRunning()) {
            Toast.makeText(this, R.string.flash_transfer_sharing, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("*/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(i, getString(R.string.flash_transfer_pick)), REQ_PICK);
    }

    private void toggleShare() {
        if (server != null && server.isRunning()) {
            stopShare();
            return;
        }
        startShare();
    }

    /**
     * The checks run in order: a file must be picked, its known size must not exceed MAX_BYTES,
     * and a LAN IPv4 address must exist. Each failure shows a toast and starts nothing.
     */
    private void startShare() {
        if (fileUri == null) {
            Toast.makeText(this, R.string.flash_transfer_pick_first, Toast.LENGTH_SHORT).show();
            return;
        }
        if (fileSize > MAX_BYTES) {
            Toast.makeText(this, R.string.flash_transfer_too_large, Toast.LENGTH_SHORT).show();
            return;
        }
        String ip = LanIpHelper.getLanIpv4();
        if (ip == null || ip.isEmpty()) {
            Toast.makeText(this, R.string.flash_transfer_no_wifi, Toast.LENGTH_SHORT).show();
            return;
        }
        // Stopping first ensures that at most one server instance exists before a new one is
        // created.
        stopShare();
        startServer(ip, fileUri, fileName, fileSize, mimeType);
    }

    private void startServer(
            String ip,
            Uri uri,
            String name,
            long size,
            String mime) {
        // Each callback posts to the main Handler, so view work happens on the main thread
        // whichever thread calls it. Each one first checks destroyed.
        server = new LocalFileServer(this, uri, name, size, mime, new LocalFileServer.Callback() {
            @Override
            public void onStarted(int port) {
                main.post(() -> {
                    if (destroyed.get()) {
                        return;
                    }
                    String pageUrl = "http://" + ip + ":" + port + "/";
                    String qrUrl = pageUrl + "f";
                    tvUrl.setText(qrUrl);
                    tvUrl.setVisibility(View.VISIBLE);
                    // The QR image is 512 pixels. If encoding returns null, only the text link is
                    // shown.
                    Bitmap qr = QrBitmap.encode(qrUrl, 512);
                    if (qr != null) {
                        ivQr.setImageBitmap(qr);
                        ivQr.setVisibility(View.VISIBLE);
                    }
                    btnShareToggle.setText(R.string.flash_transfer_stop);
                    // Keeps the screen on while sharing; resetShareUi clears the flag again.
                    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                });
            }

            @Override
            public void onStopped() {
                main.post(() -> {
                    if (destroyed.get()) {
                        return;
                    }
                    resetShareUi();
                });
            }

            @Override
            public void onError(String message) {
                main.post(() -> {
                    if (destroyed.get()) {
                        return;
                    }
                    Toast.makeText(FlashTransferActivity.this, R.string.flash_transfer_server_fail, Toast.LENGTH_SHORT).show();
                    resetShareUi();
                });
            }

            @Override
            public void onUploaded(String name) {
                // 发送端忽略上传
            }
        });
        // The field is assigned before start is called, so stopShare can reach the server even if
        // onStarted has not arrived yet.
        server.start();
    }

    /**
     * Works with no server too. It always resets the share views, which is why onCreate and
     * onActivityResult call it without checks.
     */
    private void stopShare() {
        if (server != null) {
            server.stop();
            server = null;
        }
        resetShareUi();
    }

    private void resetShareUi() {
        tvUrl.setVisibility(View.GONE);
        ivQr.setVisibility(View.GONE);
        ivQr.setImageDrawable(null);
        btnShareToggle.setText(R.string.flash_transfer_start);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Ignored during a download. Without camera permission it only asks, and
     * onRequestPermissionsResult calls startScan again on a grant. The scan is limited to QR
     * codes, silent and orientation-locked.
     */
    private void startScan() {
        if (downloading) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
            return;
        }
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt(getString(R.string.flash_transfer_scan));
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The ZXing helper returns null for request codes other than its own, so the REQ_PICK
        // result falls through. A cancelled scan has null contents and is ignored.
        IntentResult r = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (r != null) {
            if (r.getContents() != null) {
                onScanResult(r.getContents());
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // A new pick ends any share of the previous file before the fields are replaced.
            stopShare();
            fileUri = data.getData();
            fileName = queryName(fileUri);
            fileSize = querySize(fileUri);
            mimeType = getContentResolver().getType(fileUri);
            // An oversized pick is discarded by clearing fileUri, so a later startShare asks for a
            // pick. The other fields keep the rejected values.
            if (fileSize > MAX_BYTES) {
                Toast.makeText(this, R.string.flash_transfer_too_large, Toast.LENGTH_SHORT).show();
                fileUri = null;
                tvFile.setText(R.string.flash_transfer_no_file);
                return;
            }
            // For example, a 1536-byte file named a.txt is shown with the size "1.5 KB".
            tvFile.setText(getString(R.string.flash_transfer_file_fmt, fileName, formatBytes(fileSize)));
        }
    }

    private void onScanResult(String raw) {
        String url = raw == null ? "" : raw.trim();
        if (!isValidLanUrl(url)) {
            Toast.makeText(this, R.string.flash_transfer_bad_qr, Toast.LENGTH_SHORT).show();
            return;
        }
        pendingDownloadUrl = url;
        // Below Android Q the file is written straight to public Downloads, which needs
        // WRITE_EXTERNAL_STORAGE. From Q on, MediaStore is used without that permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            return;
        }
        startDownload(url);
    }

    private static boolean isValidLanUrl(String url) {
        if (!url.startsWith("http://")) {
            return false;
        }
        try {
            Uri u = Uri.parse(url);
            String host = u.getHost();
            if (host == null) {
                return false;
            }
            // 本机回环地址不接受
            if ("localhost".equalsIgnoreCase(host) || host.startsWith("127.")) {
                return false;
            }
            if (host.startsWith("192.168.") || host.startsWith("10.")) {
                return true;
            }
            if (host.matches("^172\\.(1[6-9]|2[0-9]|3[0-1])\\..*")) {
                return true;
            }
            //  ZeroConf / 部分热点
            if (host.startsWith("169.254.")) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs on the main thread. It marks the download active and disables scanning before handing
     * the work to the single-thread executor, whose worker reports back through one final posted
     * runnable.
     */
    private void startDownload(String url) {
        if (downloading) {
            return;
        }
        downloading = true;
        btnScan.setEnabled(false);
        tvRecvStatus.setText(getString(R.string.flash_transfer_downloading, 0));
        executor.execute(() -> {
            String err = null;
            String savedName = null;
            File temp = null;
            Response res = null;
            FileOutputStream out = null;
            try {
                // A non-successful reply or a missing body becomes an exception, so every failure
                // ends in the same catch.
                Request req = new Request.Builder().url(url).get().build();
                res = http.newCall(req).execute();
                if (!res.isSuccessful() || res.body() == null) {
                    throw new Exception("http");
                }
                ResponseBody body = res.body();
                // contentLength is -1 when the sender gives no length; progress then stays at the
                // initial 0%.
                final long len = body.contentLength();
                String displayName = guessFileName(res, url);
                // The cache name carries the kc_ prefix and the current millis, so receives of the
                // same name at different times get different cache files.
                temp = new File(getCacheDir(), "kc_" + System.currentTimeMillis() + "_" + displayName);
                InputStream in = body.byteStream();
                out = new FileOutputStream(temp);
                byte[] buf = new byte[8192];
                int n;
                long total = 0;
                int lastPercent = -1;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // The cap is checked on the bytes actually read, so a sender that omits or
                    // understates the length still stops at 209,715,200 bytes.
                    if (total > MAX_BYTES) {
                        out.close();
                        in.close();
                        throw new Exception("large");
                    }
                    out.write(buf, 0, n);
                    if (len > 0) {
                        // Progress is posted only when the integer percent changes. With len
                        // 20,000 and full 8,192-byte reads, it posts 40, 81 and then 100.
                        int percent = (int) (total * 100 / len);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            main.post(() -> tvRecvStatus.setText(getString(R.string.flash_transfer_downloading, percent)));
                        }
                    }
                }
                out.flush();
                out.close();
                in.close();
                body.close();
                res.close();
                // The streams are closed before the copy so the temp file is complete. A null Uri
                // from the save step becomes a failure.
                Uri saved = writeToDownloads(temp, displayName);
                if (saved == null) {
                    throw new Exception("save");
                }
                savedName = displayName;
            } catch (Exception e) {
                // Only the message is kept; the result runnable treats any caught exception as a
                // failure.
                err = e.getMessage();
            } finally {
                // The response and the temp copy's stream are closed, and the temp copy deleted,
                // on success and on failure. Only the copy in Downloads remains.
                LocalFileServer.closeQuietly(out);
                LocalFileServer.closeQuietly(res);
                if (temp != null) {
                    //noinspection ResultOfMethodCallIgnored
                    temp.delete();
                }
            }
            final String error = err;
            final String name = savedName;
            // downloading is cleared and scanning re-enabled before the destroyed check, so these
            // flags are reset even when the views are no longer shown.
            main.post(() -> {
                downloading = false;
                btnScan.setEnabled(true);
                pendingDownloadUrl = null;
                if (destroyed.get()) {
                    return;
                }
                if (error == null && name != null) {
                    tvRecvStatus.setText(getString(R.string.flash_transfer_ok) + "\n" + name);
                    Toast.makeText(FlashTransferActivity.this, R.string.flash_transfer_ok, Toast.LENGTH_SHORT).show();
                } else {
                    tvRecvStatus.setText(R.string.flash_transfer_fail);
                    Toast.makeText(FlashTransferActivity.this, R.string.flash_transfer_fail, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * Prefers the filename in Content-Disposition and falls back to the last URL path segment. It
     * uses file_<millis>.bin when that segment is missing, empty, or the f that sender links end
     * in. attachment; filename="a.txt" gives a.txt, and filename=b.txt; size=3 gives b.txt. A
     * quoted value with no closing quote also falls through to the URL path.
     */
    private String guessFileName(Response res, String url) {
        String cd = res.header("Content-Disposition");
        if (cd != null) {
            // The search for filename= ignores case. A quoted value runs to the next quote, and end
            // > 1 rejects an empty "" so the URL path is used instead. An unquoted value stops at
            // the first ';'.
            int idx = cd.toLowerCase(java.util.Locale.US).indexOf("filename=");
            if (idx >= 0) {
                String v = cd.substring(idx + "filename=".length()).trim();
                if (v.startsWith("\"")) {
                    int end = v.indexOf('"', 1);
                    if (end > 1) {
                        return sanitizeName(v.substring(1, end));
                    }
                } else {
                    int semi = v.indexOf(';');
                    return sanitizeName(semi > 0 ? v.substring(0, semi) : v);
                }
            }
        }
        String s = Uri.parse(url).getLastPathSegment();
        if (s == null || s.isEmpty() || "f".equals(s)) {
            return "file_" + System.currentTimeMillis() + ".bin";
        }
        return sanitizeName(s);
    }

    /**
     * Replaces backslashes, slashes and .. with underscores, so the result has no path separators.
     * ../x becomes .._x and then __x, and an empty input becomes file.bin.
     */
    static String sanitizeName(String n) {
        String s = n.replace("\\", "_").replace("/", "_").replace("..", "_");
        if (s.isEmpty()) {
            return "file.bin";
        }
        return s;
    }

    /**
     * From Q on, the entry is inserted with IS_PENDING 1, filled, then switched to IS_PENDING 0.
     * Below Q the file goes to Downloads/KuaiChuan on external storage, and a same-named file
     * there is overwritten. Returns null when the store gives no Uri or no stream.
     */
    private Uri writeToDownloads(File temp, String displayName) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            android.content.ContentValues v = new android.content.ContentValues();
            v.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, displayName);
            v.put(android.provider.MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
            v.put(android.provider.MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/KuaiChuan");
            v.put(android.provider.MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = getContentResolver().insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (uri == null) {
                return null;
            }
            java.io.OutputStream os = getContentResolver().openOutputStream(uri);
            if (os == null) {
                getContentResolver().delete(uri, null, null);
                return null;
            }
            try {
                copyFile(temp, os);
            } catch (Exception e) {
                // The unfinished entry is deleted rather than left pending.
                getContentResolver().delete(uri, null, null);
                throw e;
            } finally {
                os.close();
            }
            // Clearing first leaves only IS_PENDING in the update, so the other columns are not
            // written again.
            v.clear();
            v.put(android.provider.MediaStore.Downloads.IS_PENDING, 0);
            getContentResolver().update(uri, v, null, null);
            return uri;
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "KuaiChuan");
            // If the directory does not exist and mkdirs fails, the save is aborted with an
            // exception.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new Exception("mkdir");
            }
            File out = new File(dir, displayName);
            java.io.OutputStream os = new FileOutputStream(out);
            try {
                copyFile(temp, os);
            } finally {
                os.close();
            }
            return Uri.fromFile(out);
        }
    }

    /**
     * Copies until read returns -1, then flushes. It closes only the input stream and leaves the
     * output to the caller.
     */
    private static void copyFile(File in, java.io.OutputStream out) throws Exception {
        InputStream is = new FileInputStream(in);
        try {
            byte[] b = new byte[8192];
            int r;
            while ((r = is.read(b)) > 0) {
                out.write(b, 0, r);
            }
            out.flush();
        } finally {
            is.close();
        }
    }

    /**
     * Returns file.bin when the provider has no row, gives a null or empty name, or the query
     * throws.
     */
    private String queryName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String n = c.getString(0);
                if (n != null && !n.isEmpty()) {
                    return n;
                }
            }
        } catch (Exception ignored) {
        }
        return "file.bin";
    }

    /**
     * Returns -1, meaning unknown size, when the column is null, no row exists, or the query
     * throws.
     */
    private long querySize(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * 500 gives "500 B", 1536 gives "1.5 KB" and 3,145,728 gives "3 MB", since "#.#" drops a
     * trailing zero. Negative sizes show a dash.
     */
    private static String formatBytes(long b) {
        if (b < 0) {
            return "—";
        }
        if (b < 1024) {
            return b + " B";
        }
        DecimalFormat d = new DecimalFormat("#.#");
        if (b < 1024 * 1024) {
            return d.format(b / 1024.0) + " KB";
        }
        return d.format(b / (1024.0 * 1024)) + " MB";
    }

    /**
     * Each request code resumes the action that asked: a camera grant restarts the scan, and a
     * storage grant starts the held download. A denial or an empty result array shows a toast, and
     * a storage denial also drops the held URL.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                Toast.makeText(this, R.string.flash_transfer_need_camera, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQ_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingDownloadUrl != null) {
                startDownload(pendingDownloadUrl);
            } else {
                pendingDownloadUrl = null;
                Toast.makeText(this, R.string.flash_transfer_need_storage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Set before stopShare, so callbacks the stopping server posts skip the views. shutdownNow
        // then interrupts a running download worker.
        destroyed.set(true);
        stopShare();
        executor.shutdownNow();
        super.onDestroy();
    }
}
