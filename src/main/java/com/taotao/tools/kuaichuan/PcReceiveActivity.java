/*
 * Runs a local file server on the device's LAN address so that a browser on another computer can
 * upload files to this device, and shows the page address as text and as a QR code. One toggle
 * button starts or stops the server. On Android versions before Q it first requests write-storage
 * permission and starts the server only after that permission is granted. Each server callback
 * posts its UI work to the main-thread handler, where the destroyed flag drops any event that
 * arrives after the screen is gone. pageUrl is set only after onStarted and is cleared by resetUi,
 * so copying does nothing while no address is shown.
 */
package com.taotao.tools.kuaichuan;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;

/**
 * PC 接收：在局域网启动本地文件服务器，通过页面地址或二维码访问并上传文件到本机。
 */
public class PcReceiveActivity extends BaseActivity {

    /**
     * Request code that onRequestPermissionsResult matches so that it can go on to start the
     * server.
     */
    private static final int REQ_STORAGE = 5501;

    private TextView tvUrl;
    private TextView tvStatus;
    private ImageView ivQr;
    private Button btnToggle;
    private Button btnCopy;

    /**
     * The current server, or null before the first start and after any stop; each start replaces
     * it.
     */
    private LocalFileServer server;
    /**
     * The address that is shown and copied; it is non-null only from onStarted until the next
     * resetUi.
     */
    private String pageUrl;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set in onDestroy so that callbacks posted later leave the released views alone.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pc_receive);
        showToolbar(getString(R.string.tool_pc_receive));

        tvUrl = findViewById(R.id.tv_url);
        tvStatus = findViewById(R.id.tv_status);
        ivQr = findViewById(R.id.iv_qr);
        btnToggle = findViewById(R.id.btn_toggle);
        btnCopy = findViewById(R.id.btn_copy);

        btnToggle.setOnClickListener(v -> toggle());
        btnCopy.setOnClickListener(v -> copyUrl());

        AdEnv.initBannerAd(this);
    }

    /**
     * A running server is stopped. Otherwise the server is started, unless permission must be
     * requested first; in that case a grant reaches startServer through
     * onRequestPermissionsResult.
     */
    private void toggle() {
        if (server != null && server.isRunning()) {
            stopServer();
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            return;
        }
        startServer();
    }

    private void startServer() {
        // A LAN IPv4 address is needed to build a reachable URL. If it is null or empty, the
        // flash_transfer_no_wifi toast is shown and nothing starts.
        String lanIp = LanIpHelper.getLanIpv4();
        if (lanIp == null || lanIp.isEmpty()) {
            Toast.makeText(this, R.string.flash_transfer_no_wifi, Toast.LENGTH_SHORT).show();
            return;
        }
        // Drops any previous server before creating a new one, so only one instance is held at a
        // time.
        stopServer();
        server = new LocalFileServer(this, null, null, -1L, null, new LocalFileServer.Callback() {
            @Override
            public void onStarted(final int port) {
                main.post(() -> {
                    if (destroyed) return;
                    pageUrl = "http://" + lanIp + ":" + port + "/";
                    tvUrl.setText(pageUrl);
                    tvUrl.setVisibility(View.VISIBLE);
                    btnCopy.setVisibility(View.VISIBLE);
                    // Encodes the same URL as a 512 px square. When encode returns null, only the
                    // text address is shown.
                    Bitmap qr = QrBitmap.encode(pageUrl, 512);
                    if (qr != null) {
                        ivQr.setImageBitmap(qr);
                        ivQr.setVisibility(View.VISIBLE);
                    }
                    btnToggle.setText(R.string.pc_receive_stop);
                    tvStatus.setText(R.string.pc_receive_ready);
                    // Keeps the screen on while the server runs; resetUi clears the flag again.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                });
            }

            @Override
            public void onStopped() {
                main.post(() -> {
                    if (!destroyed) resetUi();
                });
            }

            @Override
            public void onError(String message) {
                main.post(() -> {
                    if (destroyed) return;
                    Toast.makeText(PcReceiveActivity.this, R.string.flash_transfer_server_fail,
                            Toast.LENGTH_SHORT).show();
                    resetUi();
                });
            }

            @Override
            public void onUploaded(final String name) {
                main.post(() -> {
                    if (destroyed) return;
                    String msg = getString(R.string.pc_receive_upload_ok, name);
                    tvStatus.setText(msg);
                    Toast.makeText(PcReceiveActivity.this, msg, Toast.LENGTH_SHORT).show();
                });
            }
        });
        // The address appears only when onStarted posts its update, not when this call returns.
        server.start();
    }

    /**
     * Also called before every start, so it resets the UI even when no server exists.
     */
    private void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
        resetUi();
    }

    /**
     * Returns every view to the idle state and clears pageUrl, so copyUrl does nothing until the
     * next onStarted.
     */
    private void resetUi() {
        pageUrl = null;
        tvUrl.setVisibility(View.GONE);
        ivQr.setVisibility(View.GONE);
        ivQr.setImageDrawable(null);
        btnCopy.setVisibility(View.GONE);
        btnToggle.setText(R.string.pc_receive_start);
        tvStatus.setText(R.string.pc_receive_intro);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void copyUrl() {
        if (pageUrl == null) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("url", pageUrl));
            Toast.makeText(this, R.string.pc_receive_copied, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_STORAGE) {
            // An empty grantResults array, as from a cancelled request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startServer();
            } else {
                Toast.makeText(this, R.string.flash_transfer_need_storage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Set before the server stops, so any callback posted after this point, including one this
        // stop may cause, is ignored.
        destroyed = true;
        if (server != null) {
            server.stop();
            server = null;
        }
        super.onDestroy();
    }
}
