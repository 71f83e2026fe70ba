/*
 * Lets the user pick a GIF, checks that its bytes start with the GIF signature, shows an animated
 * preview with its size and frame count, and on save exports up to MAX_FRAMES frames as JPG or PNG
 * images into Pictures/GifSplit. loadGif sets sourceGif and sourceUri, and releaseGif clears them.
 * The saving flag blocks picking and saving while an export runs. startSave reads the same URI
 * again on a single background thread, decodes it with its own GifDrawable, and posts progress and
 * the final result back to the main thread. A GIF must be loaded before a save can start. Before
 * Android Q, the storage permission must also be granted first.
 */
package com.taotao.tools.gifsplit;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * GIF 分解：读入 GIF → 解码到帧 → 每帧保存为 JPG/PNG（写入相册）。
 * 动画解码依赖 android-gif-drawable（GifDrawable），逐帧取 Bitmap 不保留全部帧。
 */
public class GifSplitActivity extends BaseActivity {

    /** 单次最多拆前 N 帧。 */
    private static final int MAX_FRAMES = 60;

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult match to recognise their
     * own results.
     */
    private static final int REQ_PICK = 4601;
    private static final int REQ_STORAGE = 4602;

    private GifImageView gifPreview;
    private TextView tvInfo;
    private TextView tvStatus;
    private Button chipJpg;
    private Button chipPng;
    private Button btnSave;

    /**
     * Used only for the preview and the info line. The export builds a separate decoder from
     * sourceUri, so the worker never seeks the drawable the preview is animating.
     */
    private GifDrawable sourceGif;
    private Uri sourceUri;
    /**
     * startSave reads this into a local, so changing the format chip during a running export does
     * not affect that export.
     */
    private boolean asPng;
    /**
     * True from startSave until the worker's final post to the main thread. While it is true, the
     * save button is disabled and both pickGif and onSaveClick return early.
     */
    private boolean saving;

    /**
     * mainHandler carries UI updates from the worker thread. The single-thread executor runs
     * exports one at a time, in submission order.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_split);
        showToolbar(getString(R.string.tool_gif_split));

        gifPreview = findViewById(R.id.gif_preview);
        tvInfo = findViewById(R.id.tv_info);
        tvStatus = findViewById(R.id.tv_status);
        chipJpg = findViewById(R.id.chip_jpg);
        chipPng = findViewById(R.id.chip_png);
        btnSave = findViewById(R.id.btn_save);

        findViewById(R.id.btn_pick).setOnClickListener(v -> pickGif());
        chipJpg.setOnClickListener(v -> setFormat(false));
        chipPng.setOnClickListener(v -> setFormat(true));
        btnSave.setOnClickListener(v -> onSaveClick());

        // JPG is the default format. With no GIF loaded yet, refreshSaveEnabled leaves the save
        // button disabled.
        setFormat(false);
        refreshSaveEnabled();
        AdEnv.initBannerAd(this);
    }

    private void pickGif() {
        if (saving) {
            return;
        }
        // The chooser offers a GIF-only picker first and adds an any-image picker as an extra
        // entry. Non-GIF picks are rejected later by the header check in loadGif.
        Intent pickGifIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickGifIntent.setType("image/gif");
        pickGifIntent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent extrasIntent = new Intent(Intent.ACTION_GET_CONTENT);
        extrasIntent.setType("image/*");
        extrasIntent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(pickGifIntent, getString(R.string.gif_split_pick));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{extrasIntent});
        startActivityForResult(chooser, REQ_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result is ignored, and the GIF that is already loaded
        // stays.
        if (requestCode != REQ_PICK || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        loadGif(data.getData());
    }

    /** 读取并校验为 GIF，展示预览与帧数。 */
    private void loadGif(Uri gifUri) {
        try {
            // The previous GIF is released before the new one is read, so a failed load leaves no
            // source loaded.
            releaseGif();
            InputStream input = getContentResolver().openInputStream(gifUri);
            if (input == null) {
                Toast.makeText(this, R.string.gif_split_decode_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            byte[] gifBytes;
            try {
                // The whole file is read into memory, because GifDrawable is built here from a
                // byte array.
                gifBytes = readAll(input);
            } finally {
                input.close();
            }
            // Only the first three bytes are compared, but at least six bytes are required. For
            // example, a file that starts with the PNG signature fails and shows the not-a-GIF
            // message.
            if (gifBytes.length < 6 || !looksLikeGif(gifBytes)) {
                Toast.makeText(this, R.string.gif_split_not_gif, Toast.LENGTH_SHORT).show();
                return;
            }
            sourceGif = new GifDrawable(gifBytes);
            sourceUri = gifUri;
            gifPreview.setImageDrawable(sourceGif);

            // The info line shows width, height, total frames and the number that will be
            // exported. For a 90-frame GIF that is 90 and 60, and the cap notice is shown.
            int totalFrames = sourceGif.getNumberOfFrames();
            tvInfo.setText(getString(R.string.gif_split_info_fmt,
                    sourceGif.getIntrinsicWidth(), sourceGif.getIntrinsicHeight(),
                    totalFrames, Math.min(totalFrames, MAX_FRAMES)));
            if (totalFrames > MAX_FRAMES) {
                tvStatus.setText(getString(R.string.gif_split_frame_cap, MAX_FRAMES));
            } else {
                tvStatus.setText("");
            }
            refreshSaveEnabled();
        } catch (OutOfMemoryError e) {
            Toast.makeText(this, R.string.gif_split_oom, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.gif_split_decode_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Assumes data has at least three bytes; the length check in loadGif guarantees this.
     */
    private boolean looksLikeGif(byte[] data) {
        return data[0] == 'G' && data[1] == 'I' && data[2] == 'F';
    }

    /**
     * read returns -1 at end of stream, so a 0-byte read just loops again. The caller is
     * responsible for closing the stream.
     */
    private byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = input.read(buf)) >= 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private void setFormat(boolean png) {
        asPng = png;
        styleChip(chipJpg, !png);
        styleChip(chipPng, png);
    }

    /**
     * The selected chip is drawn at full opacity with the highlight colour, and the other chip at
     * 0.75 opacity.
     */
    private void styleChip(Button chip, boolean selected) {
        chip.setTextColor(getResources().getColor(selected ? R.color.keyImp : R.color.text_secondary));
        chip.setAlpha(selected ? 1f : 0.75f);
    }

    /**
     * Save is enabled only when a GIF is loaded and no export is running. The button label
     * switches to the saving text during an export.
     */
    private void refreshSaveEnabled() {
        boolean enabled = sourceGif != null && !saving;
        btnSave.setEnabled(enabled);
        btnSave.setAlpha(enabled ? 1f : 0.5f);
        btnSave.setText(saving ? R.string.gif_split_saving : R.string.gif_split_save);
    }

    private void onSaveClick() {
        if (sourceGif == null || saving) {
            Toast.makeText(this, R.string.gif_split_pick_first, Toast.LENGTH_SHORT).show();
            return;
        }
        // Before Android Q, frames are written as files in the public Pictures directory, which
        // needs WRITE_EXTERNAL_STORAGE. From Q on, MediaStore inserts need no permission. After
        // the request, the save resumes in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            return;
        }
        startSave();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_STORAGE) {
            // An empty result array, which happens when the request is interrupted, is treated as
            // a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSave();
            } else {
                Toast.makeText(this, R.string.gif_split_need_storage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startSave() {
        // The flag is set and the button refreshed before the task is queued, so a second click
        // cannot queue another export.
        saving = true;
        refreshSaveEnabled();
        // The URI and format are captured as finals for the worker, so later field changes cannot
        // reach the running export.
        final Uri gifUri = sourceUri;
        final boolean png = asPng;
        tvStatus.setText(R.string.gif_split_saving);

        executor.execute(() -> {
            int saved = 0;
            String error = null;
            GifDrawable decodeGif = null;
            try {
                // 在后台线程用独立 GifDrawable 逐帧解码。
                InputStream input = getContentResolver().openInputStream(gifUri);
                if (input == null) {
                    throw new Exception("open");
                }
                byte[] gifBytes;
                try {
                    gifBytes = readAll(input);
                } finally {
                    input.close();
                }
                decodeGif = new GifDrawable(gifBytes);

                // For example, 100 frames gives 60 exports and 12 frames gives 12.
                int frames = Math.min(decodeGif.getNumberOfFrames(), MAX_FRAMES);
                // The timestamp is computed once, so every frame from one export shares the same
                // suffix.
                String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
                String ext = png ? "png" : "jpg";

                for (int i = 0; i < frames; i++) {
                    Bitmap frameBmp = decodeGif.seekToFrameAndGet(i);
                    // A frame that fails to decode is skipped without counting it or posting
                    // progress.
                    if (frameBmp == null) {
                        continue;
                    }
                    // 每帧独立副本。
                    Bitmap copy = frameBmp.copy(Bitmap.Config.ARGB_8888, false);
                    // The frame number is 1-based and zero-padded to three digits, so index 0
                    // becomes GIF_F001_<stamp>.jpg.
                    String fileName = "GIF_F" + String.format(Locale.US, "%03d", i + 1)
                            + "_" + stamp + "." + ext;
                    Uri uri = writeFrame(copy, fileName, png);
                    // The copy is recycled after writing, but only when it is a distinct object,
                    // so the decoder's own frame bitmap is never recycled.
                    if (copy != frameBmp && !copy.isRecycled()) {
                        copy.recycle();
                    }
                    // A null URI from writeFrame counts as a failed frame, but the loop still
                    // continues.
                    if (uri != null) {
                        saved++;
                    }
                    final int done = i + 1;
                    // done is copied into a final so the posted lambda can capture it.
                    mainHandler.post(() -> tvStatus.setText(getString(R.string.gif_split_progress, done, frames)));
                }
            } catch (OutOfMemoryError e) {
                error = getString(R.string.gif_split_oom);
            } catch (Exception e) {
                error = getString(R.string.gif_split_fail);
            } finally {
                // The background decoder is recycled on every exit path, including errors.
                if (decodeGif != null) {
                    decodeGif.recycle();
                }
            }
            final String finalError = error;
            final int finalSaved = saved;
            mainHandler.post(() -> {
                saving = false;
                refreshSaveEnabled();
                // Zero saved frames with no exception is still reported as a failure.
                if (finalError != null || finalSaved == 0) {
                    tvStatus.setText(finalError != null ? finalError : getString(R.string.gif_split_fail));
                    Toast.makeText(this, finalError != null ? finalError : getString(R.string.gif_split_fail),
                            Toast.LENGTH_SHORT).show();
                } else {
                    String msg = getString(R.string.gif_split_ok, finalSaved);
                    tvStatus.setText(msg);
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /** 将单帧 Bitmap 保存到系统相册，JPG 填白底；PNG 保留透明。 */
    private Uri writeFrame(Bitmap frame, String displayName, boolean png) throws Exception {
        String mime = png ? "image/png" : "image/jpeg";
        Bitmap.CompressFormat format = png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;

        Bitmap toSave = frame;
        Bitmap flattened = null;
        if (!png && frame.hasAlpha()) {
            flattened = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(flattened);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(frame, 0, 0, null);
            toSave = flattened;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
                values.put(MediaStore.Images.Media.MIME_TYPE, mime);
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/GifSplit");
                // IS_PENDING 1 hides the entry from other apps until the bytes are written. It is
                // set back to 0 after the stream is closed.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri uri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return null;
                }
                OutputStream os = getContentResolver().openOutputStream(uri);
                if (os == null) {
                    getContentResolver().delete(uri, null, null);
                    return null;
                }
                try {
                    // PNG is lossless, so the quality argument is ignored for it. JPEG is encoded
                    // at 92.
                    if (!toSave.compress(format, png ? 100 : 92, os)) {
                        throw new Exception("compress");
                    }
                    os.flush();
                } catch (Exception e) {
                    // The unfinished entry is deleted rather than left pending.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                } finally {
                    os.close();
                }
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                getContentResolver().update(uri, values, null, null);
                return uri;
            }
            // The pre-Q path writes the file directly into Pictures/GifSplit, creating the folder
            // if needed.
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "GifSplit");
            if (!dir.exists() && !dir.mkdirs()) {
                throw new Exception("mkdir");
            }
            File file = new File(dir, displayName);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                if (!toSave.compress(format, png ? 100 : 92, fos)) {
                    throw new Exception("compress");
                }
                fos.flush();
            } finally {
                fos.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.MIME_TYPE, mime);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
            // The file is registered in MediaStore and a media scan is requested. If the insert
            // returns null, the file URI is returned instead, so the frame still counts as saved.
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            return uri != null ? uri : Uri.fromFile(file);
        } finally {
            // The temporary white-background bitmap is recycled on every path, including after an
            // exception.
            if (flattened != null && !flattened.isRecycled()) {
                flattened.recycle();
            }
        }
    }

    /**
     * Clears the preview, the decoder and the URI together. After this, refreshSaveEnabled sees no
     * source loaded.
     */
    private void releaseGif() {
        if (sourceGif != null) {
            sourceGif.recycle();
            sourceGif = null;
        }
        gifPreview.setImageDrawable(null);
        sourceUri = null;
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts any running export before the preview GIF is released. The worker
        // recycles its own decoder in its finally block.
        executor.shutdownNow();
        releaseGif();
        super.onDestroy();
    }
}
