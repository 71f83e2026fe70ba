package com.taotao.tools.gifmaker;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * GIF 制作：多图→GIF → 缓存 → 相册。
 */
public class GifMakerActivity extends BaseActivity {
    private static final int REQ_PICK = 4201;
    private static final int REQ_STORAGE = 4202;
    private static final int MAX_FRAMES = 24;
    private static final int THUMB = 160;

    private final List<Uri> frames = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private LinearLayout frameHost;
    private TextView tvCount;
    private TextView tvDelay;
    private SeekBar seekDelay;
    private Button chip320;
    private Button chip480;
    private Button chip640;
    private Button btnMake;
    private GifImageView gifPreview;
    private TextView tvStatus;
    private View previewCard;

    private int maxSide = 480;
    private boolean making;
    private GifDrawable previewDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_maker);
        showToolbar(getString(R.string.tool_gif_maker));

        frameHost = findViewById(R.id.frame_host);
        tvCount = findViewById(R.id.tv_count);
        tvDelay = findViewById(R.id.tv_delay);
        seekDelay = findViewById(R.id.seek_delay);
        chip320 = findViewById(R.id.chip_320);
        chip480 = findViewById(R.id.chip_480);
        chip640 = findViewById(R.id.chip_640);
        btnMake = findViewById(R.id.btn_make);
        gifPreview = findViewById(R.id.gif_preview);
        tvStatus = findViewById(R.id.tv_status);
        previewCard = findViewById(R.id.preview_card);

        findViewById(R.id.btn_add).setOnClickListener(v -> pickImages());
        findViewById(R.id.btn_clear).setOnClickListener(v -> clearFrames());

        chip320.setOnClickListener(v -> setMaxSide(320));
        chip480.setOnClickListener(v -> setMaxSide(480));
        chip640.setOnClickListener(v -> setMaxSide(640));
        btnMake.setOnClickListener(v -> onMakeClick());

        seekDelay.setMax(19); // 100~2000ms
        seekDelay.setProgress(4); // 500ms
        seekDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                tvDelay.setText(getString(R.string.gif_maker_delay_fmt, delayMs()));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        tvDelay.setText(getString(R.string.gif_maker_delay_fmt, delayMs()));

        setMaxSide(480);
        refreshUi();
        AdEnv.initBannerAd(this);
    }

    private int delayMs() {
        // Progress 0–19 maps to 100–2000 ms in 100 ms steps. The default progress of 4 gives 500
        // ms.
        return 100 + seekDelay.getProgress() * 100;
    }

    private void setMaxSide(int side) {
        maxSide = side;
        styleChip(chip320, side == 320);
        styleChip(chip480, side == 480);
        styleChip(chip640, side == 640);
    }

    private void styleChip(@NonNull Button b, boolean on) {
        b.setTextColor(getResources().getColor(on ? R.color.keyImp : R.color.text_secondary));
        b.setAlpha(on ? 1f : 0.75f);
    }

    private void pickImages() {
        if (making) return;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(i, getString(R.string.gif_maker_add)), REQ_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_PICK || resultCode != RESULT_OK || data == null) return;
        List<Uri> picked = new ArrayList<>();
        ClipData clip = data.getClipData();
        // Multiple selections arrive in ClipData, and a single selection arrives through getData.
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null) picked.add(u);
            }
        } else if (data.getData() != null) {
            picked.add(data.getData());
        }
        // Picks are appended in order until MAX_FRAMES is reached, and any beyond the cap are
        // dropped with one toast.
        for (Uri u : picked) {
            if (frames.size() >= MAX_FRAMES) {
                Toast.makeText(this, getString(R.string.gif_maker_max, MAX_FRAMES), Toast.LENGTH_SHORT).show();
                break;
            }
            frames.add(u);
        }
        renderFrames();
        refreshUi();
    }

    private void clearFrames() {
        if (making) return;
        frames.clear();
        renderFrames();
        releasePreview();
        previewCard.setVisibility(View.GONE);
        refreshUi();
    }

    private void renderFrames() {
        frameHost.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);
        for (int i = 0; i < frames.size(); i++) {
            final int idx = i;
            View row = inf.inflate(R.layout.item_gif_frame, frameHost, false);
            ImageView thumb = row.findViewById(R.id.iv_thumb);
            TextView order = row.findViewById(R.id.tv_order);
            order.setText(String.valueOf(i + 1));
            loadThumb(frames.get(i), thumb);
            row.findViewById(R.id.btn_remove).setOnClickListener(v -> {
                if (making) return;
                // Removal is refused while making. The list is then rebuilt, so every row's idx
                // matches its current position.
                frames.remove(idx);
                renderFrames();
                refreshUi();
            });
            frameHost.addView(row);
        }
        tvCount.setText(getString(R.string.gif_maker_count, frames.size(), MAX_FRAMES));
    }

    private void loadThumb(Uri uri, ImageView iv) {
        executor.execute(() -> {
            Bitmap b = decodeBounded(uri, THUMB);
            main.post(() -> {
                if (b != null) iv.setImageBitmap(b);
            });
        });
    }

    private void refreshUi() {
        // A GIF needs at least two frames, and the button also stays disabled while a build is
        // running.
        boolean ok = frames.size() >= 2;
        btnMake.setEnabled(ok && !making);
        btnMake.setAlpha(ok && !making ? 1f : 0.5f);
        btnMake.setText(making ? R.string.gif_maker_making : R.string.gif_maker_make);
    }

    private void onMakeClick() {
        if (making) return;
        if (frames.size() < 2) {
            Toast.makeText(this, R.string.gif_maker_need_two, Toast.LENGTH_SHORT).show();
            return;
        }
        // On Android Q and later, saving goes through MediaStore and needs no storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
                return;
            }
        }
        startMake();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After the permission is granted, the build starts directly without re-checking
                // the frame count.
                startMake();
            } else {
                Toast.makeText(this, R.string.gif_maker_need_storage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startMake() {
        making = true;
        refreshUi();
        tvStatus.setText(R.string.gif_maker_making);
        // Frames, delay and size are copied on the main thread so the worker never reads UI state
        // or the live list.
        final List<Uri> snapshot = new ArrayList<>(frames);
        final int delayMs = delayMs();
        final int side = maxSide;

        // The single-thread executor runs this build in order with any queued thumbnail decodes,
        // never at the same time as them.
        executor.execute(() -> {
            String errMsg = null;
            Uri outUri = null;
            File tmp = null;
            FileOutputStream fos = null;
            try {
                tmp = new File(getCacheDir(), "gif_preview_" + System.currentTimeMillis() + ".gif");
                fos = new FileOutputStream(tmp);
                AnimatedGifEncoder enc = new AnimatedGifEncoder();
                enc.setDelay(delayMs);
                enc.setQuality(10);
                if (!enc.start(fos)) throw new Exception("start");
                int size = 0;
                for (int i = 0; i < snapshot.size(); i++) {
                    final int idx = i + 1;
                    main.post(() -> tvStatus.setText(getString(R.string.gif_maker_progress, idx, snapshot.size())));
                    // Decodes at up to twice the target side, then fitCanvas scales it down to
                    // `side`.
                    Bitmap bmp = decodeBounded(snapshot.get(i), side * 2);
                    // A frame that fails to decode is skipped and does not stop the build.
                    if (bmp == null) continue;
                    Bitmap fitted = fitCanvas(bmp, side);
                    if (fitted != bmp) bmp.recycle();
                    // The first frame that decodes fixes the GIF size. All later frames match it
                    // because fitCanvas always returns side×side.
                    if (size == 0) {
                        size = fitted.getWidth();
                        enc.setSize(size, size);
                    }
                    if (!enc.addFrame(fitted)) {
                        fitted.recycle();
                        throw new Exception("frame");
                    }
                    fitted.recycle();
                }
                if (!enc.finish()) throw new Exception("finish");
                fos.close();
                outUri = writeGifToGallery(tmp);
            } catch (OutOfMemoryError oom) {
                errMsg = getString(R.string.gif_maker_oom);
            } catch (Exception e) {
                errMsg = getString(R.string.gif_maker_fail);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            final Uri finalUri = outUri;
            final File finalTmp = tmp;
            final String finalErr = errMsg;
            main.post(() -> {
                making = false;
                refreshUi();
                // A missing Uri or temp file counts as failure even when no exception was thrown.
                // For example, writeGifToGallery returns null when the MediaStore insert fails.
                if (finalErr != null || finalUri == null || finalTmp == null || !finalTmp.exists()) {
                    if (finalTmp != null) {
                        //noinspection ResultOfMethodCallIgnored
                        finalTmp.delete();
                    }
                    tvStatus.setText(finalErr != null ? finalErr : getString(R.string.gif_maker_fail));
                    Toast.makeText(this, finalErr != null ? finalErr : getString(R.string.gif_maker_fail),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                tvStatus.setText(R.string.gif_maker_ok);
                Toast.makeText(this, R.string.gif_maker_ok, Toast.LENGTH_SHORT).show();
                // The preview plays the cache copy, not the gallery entry. It holds the file open,
                // so the cache entry itself can go.
                showPreview(finalTmp);
                //noinspection ResultOfMethodCallIgnored
                finalTmp.delete();
            });
        });
    }

    private void showPreview(@NonNull File gif) {
        try {
            // The old drawable is recycled first so its native frame buffers are freed before a
            // new one is loaded.
            releasePreview();
            previewDrawable = new GifDrawable(gif);
            gifPreview.setImageDrawable(previewDrawable);
            previewCard.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            previewCard.setVisibility(View.GONE);
        }
    }

    private void releasePreview() {
        if (previewDrawable != null) {
            previewDrawable.recycle();
            previewDrawable = null;
        }
        gifPreview.setImageDrawable(null);
    }

    @NonNull
    private Bitmap fitCanvas(@NonNull Bitmap src, int side) {
        int w = src.getWidth();
        int h = src.getHeight();
        // The scale makes the longer side exactly `side`, so the canvas is always side×side after
        // rounding. For 1200×800 at 480: scale 0.4 gives 480×320 on a 480 canvas, centred with 80
        // px of white above and below.
        float scale = side / (float) Math.max(w, h);
        int sw = Math.max(1, Math.round(w * scale));
        int sh = Math.max(1, Math.round(h * scale));
        int canvasSide = Math.max(sw, sh);
        // A square white canvas gives every frame the same dimensions, which the encoder needs
        // because its size is fixed by the first frame.
        Bitmap out = Bitmap.createBitmap(canvasSide, canvasSide, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        m.postTranslate((canvasSide - sw) / 2f, (canvasSide - sh) / 2f);
        canvas.drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    @Nullable
    private Bitmap decodeBounded(@NonNull Uri uri, int maxSide) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) return null;
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();
            int sample = 1;
            while (bounds.outWidth / sample > maxSide || bounds.outHeight / sample > maxSide) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            in = getContentResolver().openInputStream(uri);
            if (in == null) return null;
            Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
            in.close();
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }

    private Uri writeGifToGallery(@NonNull File gif) throws Exception {
        String name = "GIF_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".gif";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/gif");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/GifMaker");
            // IS_PENDING keeps the entry hidden from other apps until the bytes are written, and
            // it is cleared to 0 afterwards.
            cv.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) return null;
            OutputStream out = getContentResolver().openOutputStream(uri);
            if (out == null) {
                getContentResolver().delete(uri, null, null);
                return null;
            }
            try {
                copyFile(gif, out);
            } catch (Exception e) {
                // The unfinished entry is deleted rather than left pending.
                getContentResolver().delete(uri, null, null);
                throw e;
            } finally {
                out.close();
            }
            cv.clear();
            cv.put(MediaStore.Images.Media.IS_PENDING, 0);
            getContentResolver().update(uri, cv, null, null);
            return uri;
        } else {
            // Before Android Q, writing here requires WRITE_EXTERNAL_STORAGE, which onMakeClick
            // requests first.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GifMaker");
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("mkdir");
            File target = new File(dir, name);
            FileOutputStream out = new FileOutputStream(target);
            try {
                copyFile(gif, out);
            } finally {
                out.close();
            }
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DATA, target.getAbsolutePath());
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/gif");
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // The broadcast asks the media scanner to index the file. If the insert returned null,
            // the caller still gets a file Uri.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(target)));
            return uri != null ? uri : Uri.fromFile(target);
        }
    }

    private void copyFile(@NonNull File src, @NonNull OutputStream out) throws Exception {
        InputStream in = new FileInputStream(src);
        try {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of file, which ends the loop.
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    @Override
    protected void onDestroy() {
        releasePreview();
        // shutdownNow interrupts a running build and discards queued thumbnail loads.
        executor.shutdownNow();
        super.onDestroy();
    }
}
