/*
 * Lets the user pick an image, decodes a size-limited copy, re-encodes it in the background as a
 * JPEG no larger than a chosen target in KB, shows the result and saves it to the gallery. A pick
 * goes through onActivityResult and decodeSampled, then runCompressPreview hands the bitmap to a
 * single-thread executor, where compressToTarget searches quality and scale. The result is posted
 * back to the main thread into the last* fields, and Save is enabled only while those fields hold
 * bytes. Changing the target, the preset or the image calls clearLast, which bumps compressJob so
 * older runs are skipped or their results dropped.
 */
package com.taotao.tools.imgcompress;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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

/**
 * 图片压缩：挑选相册图片 → 预设/自定义目标大小 → 压缩预览 → 保存到相册。
 * <p>
 * 离线压缩：KB 预设用二分质量贴近目标；自定义用档位滑块（50~2000KB）。
 */
public class ImageCompressActivity extends BaseActivity {

    /**
     * Request code matched in onActivityResult to recognise the image chooser's reply.
     */
    private static final int REQ_PICK = 4301;
    /**
     * Request code matched in onRequestPermissionsResult for the storage prompt shown before a
     * save on older systems.
     */
    private static final int REQ_STORAGE = 4302;
    /**
     * Upper bound, in pixels, on each edge of the decoded bitmap; decodeSampled picks a sample
     * size to stay within it.
     */
    private static final int MAX_DECODE = 4096;

    private ImageView ivPreview;
    private TextView tvInfo;
    private TextView tvTarget;
    private TextView tvResult;
    private SeekBar seekTarget;
    private Button chip200;
    private Button chip500;
    private Button chip1024;
    private Button chipCustom;
    private Button btnSave;
    private View customRow;

    /**
     * Image chosen by the user. sourceBitmap is its decoded, possibly downsampled copy, which
     * every compression reads.
     */
    private Uri sourceUri;
    private Bitmap sourceBitmap;
    /**
     * Byte length of the picked file, or -1 when the provider does not report it; -1 shows as an
     * unknown size and a "-" ratio.
     */
    private long sourceBytes = -1L;

    /**
     * True while the slider sets the target. In preset mode slider moves leave targetKb alone.
     */
    private boolean customMode;
    private int targetKb = 500;

    /**
     * Latest compression result, shown in tvResult and written by Save; null means no result and
     * Save disabled.
     */
    private byte[] lastCompressed;
    private int lastWidth;
    private int lastHeight;
    private int lastQuality;

    /** Compression runs here, one at a time, so the screen stays responsive. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts worker results back to the UI thread, where views and the last* fields are touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Bumped by clearLast; a run started under an older value is skipped or its result dropped. */
    private volatile int compressJob;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_compress);
        showToolbar(getString(R.string.tool_image_compress));

        ivPreview = findViewById(R.id.iv_preview);
        tvInfo = findViewById(R.id.tv_info);
        tvTarget = findViewById(R.id.tv_target);
        tvResult = findViewById(R.id.tv_result);
        seekTarget = findViewById(R.id.seek_target);
        chip200 = findViewById(R.id.chip_200);
        chip500 = findViewById(R.id.chip_500);
        chip1024 = findViewById(R.id.chip_1024);
        chipCustom = findViewById(R.id.chip_custom);
        btnSave = findViewById(R.id.btn_save);
        customRow = findViewById(R.id.custom_row);

        findViewById(R.id.btn_pick).setOnClickListener(v -> pickImage());
        chip200.setOnClickListener(v -> setPreset(200));
        chip500.setOnClickListener(v -> setPreset(500));
        chip1024.setOnClickListener(v -> setPreset(1024));
        chipCustom.setOnClickListener(v -> enableCustom());
        btnSave.setOnClickListener(v -> onSaveClick());
        findViewById(R.id.btn_preview_compress).setOnClickListener(v -> runCompressPreview());

        // Slider positions 0..39 map to (p+1)*50 KB, so 50..2000 KB. Position 9 gives the 500 KB
        // default.
        seekTarget.setMax(39);
        seekTarget.setProgress(9);
        seekTarget.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also ignores the setProgress(9) call above, which runs before custom mode
                // exists.
                if (!customMode) {
                    return;
                }
                targetKb = (progress + 1) * 50;
                refreshTargetLabel();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (customMode && sourceBitmap != null) {
                    runCompressPreview();
                }
            }
        });

        // Starts on the 500 KB preset. No image is loaded yet, so this only styles the chips and
        // sets the label.
        setPreset(500);
        refreshSaveEnabled();
        AdEnv.initBannerAd(this);
    }

    private void pickImage() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(i, getString(R.string.img_compress_pick)), REQ_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and replies without a URI change nothing; the previous image and result
        // stay.
        if (requestCode == REQ_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            sourceUri = data.getData();
            try {
                if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                    // 先从预览中移除，避免回收后仍被绘制
                    ivPreview.setImageBitmap(null);
                    // Recycled on the worker, after any run still reading it.
                    executor.execute(sourceBitmap::recycle);
                    sourceBitmap = null;
                }
                // Drops the previous image's result so it cannot be saved alongside the new
                // preview, nor after a failed decode.
                clearLast();
                refreshSaveEnabled();
                // The size is read before decoding, so the info line shows the file's size, not
                // the size of the downsampled bitmap.
                sourceBytes = queryLength(sourceUri);
                sourceBitmap = decodeSampled(sourceUri);
                if (sourceBitmap == null) {
                    Toast.makeText(this, R.string.img_compress_decode_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                ivPreview.setImageBitmap(sourceBitmap);
                tvInfo.setText(getString(R.string.img_compress_info_fmt,
                        sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                        sourceBytes > 0 ? formatSize(sourceBytes) : getString(R.string.img_compress_size_unknown)));
                // Compresses right away for the current target, so a result appears without a
                // second tap.
                runCompressPreview();
            } catch (OutOfMemoryError e) {
                Toast.makeText(this, R.string.img_compress_oom, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, R.string.img_compress_decode_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the byte length through a file descriptor. A zero or unknown length, a null descriptor
     * or any exception all give -1.
     */
    private long queryLength(@NonNull Uri uri) {
        try {
            AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(uri, "r");
            if (afd == null) {
                return -1L;
            }
            long len = afd.getLength();
            afd.close();
            return len > 0 ? len : -1L;
        } catch (Exception e) {
            return -1L;
        }
    }

    @Nullable
    private Bitmap decodeSampled(@NonNull Uri uri) throws Exception {
        // First pass reads only the dimensions, with no pixel memory. That is why the stream is
        // opened twice.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream boundsIn = getContentResolver().openInputStream(uri);
        if (boundsIn == null) {
            return null;
        }
        BitmapFactory.decodeStream(boundsIn, null, bounds);
        boundsIn.close();
        // Doubles the sample until both edges fit MAX_DECODE. For example, 10000x6000 needs sample
        // 4, since 10000/2 = 5000 is still too wide and 10000/4 = 2500 fits.
        int sample = 1;
        while (bounds.outWidth / sample > MAX_DECODE || bounds.outHeight / sample > MAX_DECODE) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        // ARGB_8888 keeps alpha, so compressToTarget can detect transparency and flatten it.
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        InputStream decodeIn = getContentResolver().openInputStream(uri);
        if (decodeIn == null) {
            return null;
        }
        try {
            // Returns null when the stream cannot be decoded as an image. The caller treats that
            // as a decode failure.
            return BitmapFactory.decodeStream(decodeIn, null, opts);
        } finally {
            decodeIn.close();
        }
    }

    private void setPreset(int kb) {
        // Leaves custom mode, so later slider moves do not change the target until Custom is
        // chosen again.
        customMode = false;
        targetKb = kb;
        customRow.setVisibility(View.GONE);
        styleChip(chip200, kb == 200);
        styleChip(chip500, kb == 500);
        styleChip(chip1024, kb == 1024);
        styleChip(chipCustom, false);
        refreshTargetLabel();
        // Discards the result made for the old target even when no image is loaded, so Save cannot
        // write a file that misses the new target.
        clearLast();
        if (sourceBitmap != null) {
            runCompressPreview();
        }
    }

    private void enableCustom() {
        customMode = true;
        customRow.setVisibility(View.VISIBLE);
        styleChip(chip200, false);
        styleChip(chip500, false);
        styleChip(chip1024, false);
        styleChip(chipCustom, true);
        // Takes the target from the slider's current position, so returning to Custom restores the
        // last custom size; position 19 gives 1000 KB.
        int progress = seekTarget.getProgress();
        targetKb = (progress + 1) * 50;
        refreshTargetLabel();
        clearLast();
        if (sourceBitmap != null) {
            runCompressPreview();
        }
    }

    private void styleChip(@NonNull Button b, boolean selected) {
        b.setTextColor(getResources().getColor(selected ? R.color.keyImp : R.color.text_secondary));
        b.setAlpha(selected ? 1f : 0.75f);
    }

    private void refreshTargetLabel() {
        tvTarget.setText(getString(R.string.img_compress_target_fmt, targetKb));
    }

    /**
     * Runs on the main thread. The increment is what stale worker runs compare their captured job
     * number against.
     */
    private void clearLast() {
        compressJob++;
        lastCompressed = null;
        lastWidth = 0;
        lastHeight = 0;
        lastQuality = 0;
        tvResult.setText(R.string.img_compress_result_empty);
        refreshSaveEnabled();
    }

    /** 按目标大小压缩当前图片，并显示压缩结果。压缩在后台线程进行，只显示最新一次的结果。 */
    private void runCompressPreview() {
        if (sourceBitmap == null) {
            Toast.makeText(this, R.string.img_compress_pick_first, Toast.LENGTH_SHORT).show();
            return;
        }
        clearLast();
        // The job number and bitmap are captured so the worker uses this run's values, even if the
        // image or target changes meanwhile.
        final int job = compressJob;
        final Bitmap src = sourceBitmap;
        // A long multiply keeps the byte limit exact; 500 KB gives 512000 bytes.
        final long maxBytes = targetKb * 1024L;
        executor.execute(() -> {
            // Skips the run if a newer request was made while it waited in the queue, which avoids
            // compressing for a target nobody sees.
            if (job != compressJob) return;
            try {
                CompressResult best = compressToTarget(src, maxBytes);
                main.post(() -> {
                    if (job != compressJob) return;
                    if (best == null || best.data == null) {
                        tvResult.setText(R.string.img_compress_fail);
                        lastCompressed = null;
                        refreshSaveEnabled();
                        return;
                    }
                    lastCompressed = best.data;
                    lastWidth = best.width;
                    lastHeight = best.height;
                    lastQuality = best.quality;
                    // Compressed size as a percentage of the original file; 256000 of 1024000
                    // bytes shows "25%".
                    String ratio = sourceBytes > 0
                            ? String.format(Locale.CHINA, "%.0f%%", 100f * lastCompressed.length / sourceBytes)
                            : "-";
                    tvResult.setText(getString(R.string.img_compress_result_fmt,
                            lastWidth, lastHeight, formatSize(lastCompressed.length), lastQuality, ratio));
                    refreshSaveEnabled();
                });
            } catch (OutOfMemoryError e) {
                main.post(() -> {
                    if (job == compressJob) Toast.makeText(this, R.string.img_compress_oom, Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (job == compressJob) tvResult.setText(R.string.img_compress_fail);
                });
            }
        });
    }

    /**
     * 质量二分（10~92）贴近目标大小；仍超出则把最大边缩到 3/4 重试，最多 8 轮、最大边不低于 320。
     * 始终无法达标时返回最后一轮质量 10 的结果。
     */
    @Nullable
    private CompressResult compressToTarget(@NonNull Bitmap src, long maxBytes) {
        // JPEG has no alpha channel, so a transparent bitmap is first drawn onto white. Only that
        // copy is recycled at the end, never the caller's bitmap.
        Bitmap base = src.hasAlpha() ? flattenWhite(src) : src;
        boolean baseCopied = base != src;
        try {
            int maxEdge = Math.max(base.getWidth(), base.getHeight());
            byte[] bestData = null;
            int bestW = 0;
            int bestH = 0;
            int bestQ = 0;

            // Each pass tries one size. maxEdge starts at the image's own long edge, so pass 0
            // encodes unscaled. A 4000 px edge then goes 3000, 2250, 1687, 1265, 948, 711, 533
            // over the eight passes.
            for (int scalePass = 0; scalePass < 8; scalePass++) {
                Bitmap target = scaleToMax(base, maxEdge);
                boolean copied = target != base;
                try {
                    int lo = 10;
                    int hi = 92;
                    byte[] passBest = null;
                    int passQuality = 0;
                    // Binary search for the highest quality that fits. On a fit, lo rises to seek
                    // a better quality; otherwise hi falls. When everything fails, mid steps 51,
                    // 30, 19, 14, 11, 10 before stopping.
                    while (lo <= hi) {
                        int mid = (lo + hi) / 2;
                        byte[] data = encodeJpeg(target, mid);
                        // An encoder failure ends this pass's search. The quality-10 fallback
                        // below still runs.
                        if (data == null) {
                            break;
                        }
                        if (data.length <= maxBytes) {
                            passBest = data;
                            passQuality = mid;
                            lo = mid + 1;
                        } else {
                            hi = mid - 1;
                        }
                    }
                    // The first size that fits at any quality wins, so a larger image at lower
                    // quality is preferred over shrinking further.
                    if (passBest != null) {
                        return new CompressResult(passBest, target.getWidth(), target.getHeight(), passQuality);
                    }
                    // Keeps this pass's quality-10 encoding as the fallback. Each later pass
                    // overwrites it, so the smallest size tried is what is returned if nothing
                    // fits.
                    byte[] minData = encodeJpeg(target, 10);
                    if (minData != null) {
                        bestData = minData;
                        bestW = target.getWidth();
                        bestH = target.getHeight();
                        bestQ = 10;
                        if (minData.length <= maxBytes) {
                            return new CompressResult(bestData, bestW, bestH, bestQ);
                        }
                    }
                } finally {
                    // Only bitmaps made by scaleToMax are recycled. The result holds encoded
                    // bytes, not the bitmap, so recycling here is safe for the return value.
                    if (copied && target != null && !target.isRecycled()) {
                        target.recycle();
                    }
                }
                // Stops once the edge has reached the 320 px floor. An image already at or below
                // 320 gets a single pass.
                if (maxEdge <= 320) {
                    break;
                }
                maxEdge = Math.max(320, (int) (maxEdge * 0.75f));
            }
            if (bestData != null) {
                return new CompressResult(bestData, bestW, bestH, bestQ);
            }
            return null;
        } finally {
            if (baseCopied && base != null && !base.isRecycled()) {
                base.recycle();
            }
        }
    }

    @NonNull
    private Bitmap scaleToMax(@NonNull Bitmap src, int maxEdge) {
        int w = src.getWidth();
        int h = src.getHeight();
        int longEdge = Math.max(w, h);
        if (longEdge <= maxEdge) {
            return src;
        }
        // Scales both edges by one ratio to keep the aspect ratio, at least 1 px each; 4000x3000
        // to 3000 gives 3000x2250.
        float ratio = maxEdge / (float) longEdge;
        int nw = Math.max(1, Math.round(w * ratio));
        int nh = Math.max(1, Math.round(h * ratio));
        return Bitmap.createScaledBitmap(src, nw, nh, true);
    }

    @Nullable
    private byte[] encodeJpeg(@NonNull Bitmap bmp, int quality) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Returns null rather than partial bytes when the encoder reports failure.
        boolean ok = bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        if (!ok) {
            return null;
        }
        return bos.toByteArray();
    }

    @NonNull
    private Bitmap flattenWhite(@NonNull Bitmap src) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        // The white fill goes first, so transparent pixels come out white, not black, in the JPEG.
        c.drawColor(Color.WHITE);
        c.drawBitmap(src, 0f, 0f, null);
        return out;
    }

    @NonNull
    private String formatSize(long bytes) {
        // Binary units. 1536 bytes gives "1.5 KB" and 1048576 bytes gives "1.00 MB".
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.CHINA, "%.1f KB", bytes / 1024f);
        }
        return String.format(Locale.CHINA, "%.2f MB", bytes / (1024f * 1024f));
    }

    private void refreshSaveEnabled() {
        // An empty array counts as no result, the same as null.
        boolean ready = lastCompressed != null && lastCompressed.length > 0;
        btnSave.setEnabled(ready);
        btnSave.setAlpha(ready ? 1f : 0.5f);
    }

    private void onSaveClick() {
        // Starts a compression if no result exists yet and returns; Save is enabled once that
        // result arrives.
        if (lastCompressed == null) {
            runCompressPreview();
            if (lastCompressed == null) {
                return;
            }
        }
        // Below API 29 the file is written directly into public storage and needs the write
        // permission. From 29 on, MediaStore inserts need none.
        if (Build.VERSION.SDK_INT < 29
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The save resumes in onRequestPermissionsResult once permission is granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQ_STORAGE);
            return;
        }
        saveBytes();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_STORAGE) {
            // Only the first grant result is checked, since a single permission was requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveBytes();
            } else {
                Toast.makeText(this, R.string.img_compress_need_storage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void saveBytes() {
        try {
            // Timestamped name to the second, saved under Pictures/ImageCompress by either branch
            // of writeJpegToGallery.
            String name = "CMP_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".jpg";
            Uri out = writeJpegToGallery(lastCompressed, name);
            if (out == null) {
                Toast.makeText(this, R.string.img_compress_save_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(this, R.string.img_compress_save_ok, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.img_compress_save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Nullable
    private Uri writeJpegToGallery(@NonNull byte[] data, @NonNull String displayName) throws Exception {
        // API 29+: the row is inserted as pending so the gallery hides it until the bytes are
        // written, then IS_PENDING is cleared to publish it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ImageCompress");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return null;
            }
            OutputStream out = getContentResolver().openOutputStream(uri);
            if (out == null) {
                // Removes the row just inserted when no stream can be opened for it, so no empty
                // entry remains.
                getContentResolver().delete(uri, null, null);
                return null;
            }
            try {
                out.write(data);
                out.flush();
            } catch (Exception e) {
                // The unfinished entry is deleted rather than left pending.
                getContentResolver().delete(uri, null, null);
                throw e;
            } finally {
                out.close();
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(uri, values, null, null);
            return uri;
        }

        // Pre-29 path: writes the file itself, then registers it via a DATA row and a
        // media-scanner broadcast.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ImageCompress");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new Exception("mkdir");
        }
        File file = new File(dir, displayName);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data);
            fos.flush();
        } finally {
            fos.close();
        }
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        // A failed insert still counts as saved, because the file exists. Its file URI is returned
        // so saveBytes reports success.
        return uri != null ? uri : Uri.fromFile(file);
    }

    @Override
    protected void onDestroy() {
        // Queued runs are skipped; the bitmap is recycled after the one still running.
        compressJob++;
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            executor.execute(sourceBitmap::recycle);
            sourceBitmap = null;
        }
        // Queued tasks, including the recycle above, still run. Only new submissions are refused.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Encoded bytes plus the dimensions and quality they were produced with, which are shown to
     * the user in the result line.
     */
    private static final class CompressResult {
        final byte[] data;
        final int width;
        final int height;
        final int quality;

        CompressResult(byte[] data, int width, int height, int quality) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.quality = quality;
        }
    }
}
