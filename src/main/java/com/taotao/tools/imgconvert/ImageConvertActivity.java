/*
 * Lets the user pick an image, re-encode it as JPEG, PNG or WebP at a chosen quality and optional
 * longest-side limit, and save the result to the shared Pictures/ImageConvert collection. The
 * format and size chips set formatIndex and maxSide, and each change, like each user drag of the
 * quality slider, re-runs updateEstimate. updateEstimate scales, flattens and compresses the image
 * in memory to show the output dimensions and byte size. onSaveClick may first request storage
 * permission on pre-Q devices and resume in onRequestPermissionsResult. saveConverted then repeats
 * the same steps and passes the result to writeToGallery. sourceBitmap is the one shared image
 * state: scaled and flattened copies are temporary and recycled in finally blocks, while
 * sourceBitmap is recycled when replaced and in onDestroy.
 */
package com.taotao.tools.imgconvert;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class ImageConvertActivity extends BaseActivity {

    /**
     * REQ_PICK is matched in onActivityResult and REQ_STORAGE in onRequestPermissionsResult, so
     * the two values must differ.
     */
    private static final int REQ_PICK = 0x1005;
    private static final int REQ_STORAGE = 0x1006;

    /**
     * Upper bound in pixels for each side of the decoded source; decodeSampled halves the
     * resolution by powers of two until both sides fit.
     */
    private static final int MAX_DECODE = 4096;

    private ImageView ivPreview;
    private TextView tvInfo;
    private TextView tvQuality;
    private TextView tvEstimate;
    private SeekBar seekQuality;
    private View qualityRow;
    private Button chipJpeg;
    private Button chipPng;
    private Button chipWebp;
    private Button chipSizeOrig;
    private Button chipSize1920;
    private Button chipSize1280;
    private Button chipSize720;
    private Button btnSave;

    private Bitmap sourceBitmap;
    /**
     * Read by compressFormat, mimeType and extension, which all fall back to JPEG for any value
     * other than 1 or 2.
     */
    private int formatIndex; // 0-JPEG,1-PNG,2-WEBP
    /**
     * When nonzero, the target for the longest side; scaledBitmap only shrinks and never enlarges.
     */
    private int maxSide; // 0-原图

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_convert);
        showToolbar(getString(R.string.tool_image_convert));

        ivPreview = findViewById(R.id.iv_preview);
        tvInfo = findViewById(R.id.tv_info);
        tvQuality = findViewById(R.id.tv_quality);
        tvEstimate = findViewById(R.id.tv_estimate);
        seekQuality = findViewById(R.id.seek_quality);
        qualityRow = findViewById(R.id.quality_row);
        chipJpeg = findViewById(R.id.chip_jpeg);
        chipPng = findViewById(R.id.chip_png);
        chipWebp = findViewById(R.id.chip_webp);
        chipSizeOrig = findViewById(R.id.chip_size_orig);
        chipSize1920 = findViewById(R.id.chip_size_1920);
        chipSize1280 = findViewById(R.id.chip_size_1280);
        chipSize720 = findViewById(R.id.chip_size_720);
        btnSave = findViewById(R.id.btn_save);

        findViewById(R.id.btn_pick).setOnClickListener(v -> pickImage());
        chipJpeg.setOnClickListener(v -> setFormat(0));
        chipPng.setOnClickListener(v -> setFormat(1));
        chipWebp.setOnClickListener(v -> setFormat(2));
        chipSizeOrig.setOnClickListener(v -> setMaxSide(0));
        chipSize1920.setOnClickListener(v -> setMaxSide(1920));
        chipSize1280.setOnClickListener(v -> setMaxSide(1280));
        chipSize720.setOnClickListener(v -> setMaxSide(720));
        btnSave.setOnClickListener(v -> onSaveClick());

        seekQuality.setMax(100);
        // Set before the listener is attached, so no callback fires here and the label is filled
        // in by hand further down.
        seekQuality.setProgress(85);
        seekQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Uses the same floor of 10 as quality(), so the label always matches the quality
                // actually used for encoding.
                tvQuality.setText(getString(R.string.img_convert_quality_fmt, Math.max(10, progress)));
                // Programmatic progress changes do not trigger a costly re-encode; only user drags
                // do.
                if (fromUser) {
                    updateEstimate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        tvQuality.setText(getString(R.string.img_convert_quality_fmt, 85));

        // With no image loaded yet, the updateEstimate calls inside these setters just clear the
        // estimate text.
        setFormat(0);
        setMaxSide(0);
        refreshSaveEnabled();
        AdEnv.initBannerAd(this);
    }

    private void pickImage() {
        // CATEGORY_OPENABLE asks for URIs that can be opened as streams, which decodeSampled needs
        // because it opens the URI twice.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.img_convert_pick)), REQ_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and empty results are ignored, leaving the current image in place.
        if (requestCode == REQ_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                    sourceBitmap.recycle();
                    // 旧图已回收，避免预览或后续操作继续使用
                    ivPreview.setImageBitmap(null);
                    sourceBitmap = null;
                    // Info, estimate and Save no longer describe the released image.
                    tvInfo.setText("");
                    updateEstimate();
                    refreshSaveEnabled();
                }
                // Decoding happens only after the old bitmap is freed, so two large images never
                // sit in memory together; if it fails, the screen stays empty with Save disabled.
                sourceBitmap = decodeSampled(data.getData());
                if (sourceBitmap == null) {
                    Toast.makeText(this, R.string.img_convert_decode_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                ivPreview.setImageBitmap(sourceBitmap);
                tvInfo.setText(getString(R.string.img_convert_info_fmt,
                        sourceBitmap.getWidth(), sourceBitmap.getHeight()));
                updateEstimate();
                refreshSaveEnabled();
            } catch (OutOfMemoryError e) {
                Toast.makeText(this, R.string.img_convert_oom, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, R.string.img_convert_decode_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_STORAGE) {
            // An empty grantResults array (an interrupted request) counts as a denial; a grant
            // goes straight on to the save that asked for it.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveConverted();
            } else {
                Toast.makeText(this, R.string.img_convert_need_storage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** 先读取尺寸，按超过 MAX_DECODE 的边计算 inSampleSize，再解码成 ARGB_8888 */
    private Bitmap decodeSampled(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass reads only the dimensions and allocates no pixel memory.
        bounds.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        BitmapFactory.decodeStream(in, null, bounds);
        // The first decode consumed the stream, so the URI is opened again for the real decode.
        in.close();

        int sample = 1;
        // Example: 9000x6000 with a sample of 1 or 2 still has a side above 4096, and a sample of
        // 4 gives 2250x1500, so the loop stops at 4. If the bounds pass could not read a size
        // (outWidth and outHeight of -1), the sample stays at 1.
        while (bounds.outWidth / sample > MAX_DECODE || bounds.outHeight / sample > MAX_DECODE) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        in = getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            // Returns null for data that cannot be decoded; onActivityResult turns that into the
            // decode-failure toast.
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
    }

    private void setFormat(int index) {
        formatIndex = index;
        styleChip(chipJpeg, index == 0);
        styleChip(chipPng, index == 1);
        styleChip(chipWebp, index == 2);
        // PNG is lossless and is always encoded at quality 100, so the slider is hidden for it.
        qualityRow.setVisibility(index == 1 ? View.GONE : View.VISIBLE);
        updateEstimate();
    }

    private void setMaxSide(int side) {
        maxSide = side;
        styleChip(chipSizeOrig, side == 0);
        styleChip(chipSize1920, side == 1920);
        styleChip(chipSize1280, side == 1280);
        styleChip(chipSize720, side == 720);
        updateEstimate();
    }

    private void styleChip(Button chip, boolean selected) {
        chip.setTextColor(getResources().getColor(selected ? R.color.keyImp : R.color.text_secondary));
        chip.setAlpha(selected ? 1.0f : 0.75f);
    }

    private int quality() {
        return Math.max(10, seekQuality.getProgress());
    }

    private Bitmap.CompressFormat compressFormat() {
        if (formatIndex == 1) {
            return Bitmap.CompressFormat.PNG;
        }
        if (formatIndex == 2) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.JPEG;
    }

    private String mimeType() {
        if (formatIndex == 1) {
            return "image/png";
        }
        if (formatIndex == 2) {
            return "image/webp";
        }
        return "image/jpeg";
    }

    private String extension() {
        if (formatIndex == 1) {
            return "png";
        }
        if (formatIndex == 2) {
            return "webp";
        }
        return "jpg";
    }

    /** 按最长边缩放后的位图（未缩放时返回源图，调用方需判断是否需要回收） */
    private Bitmap scaledBitmap() {
        if (sourceBitmap == null) {
            return null;
        }
        if (maxSide <= 0) {
            return sourceBitmap;
        }
        int w = sourceBitmap.getWidth();
        int h = sourceBitmap.getHeight();
        int longSide = Math.max(w, h);
        // Images already within the limit come back as sourceBitmap itself; callers tell a new
        // copy from the source by comparing identity.
        if (longSide <= maxSide) {
            return sourceBitmap;
        }
        // Example: 4000x3000 with maxSide 1920 gives a ratio of 0.48 and a 1920x1440 output.
        // Math.max(1, ...) keeps a very thin side from rounding to 0, for example 4000x2 at 720,
        // where 2 * 0.18 rounds to 0.
        float ratio = maxSide / (float) longSide;
        int nw = Math.max(1, Math.round(w * ratio));
        int nh = Math.max(1, Math.round(h * ratio));
        return Bitmap.createScaledBitmap(sourceBitmap, nw, nh, true);
    }

    /**
     * Produces the exact encoded size by running the same scale, flatten and compress steps as
     * saveConverted, synchronously and into memory.
     */
    private void updateEstimate() {
        if (sourceBitmap == null) {
            tvEstimate.setText("");
            return;
        }
        Bitmap scaled = null;
        Bitmap flattened = null;
        boolean recycleScaled = false;
        try {
            scaled = scaledBitmap();
            // Only a separate scaled copy may be recycled; recycling sourceBitmap here would break
            // the preview and later conversions.
            recycleScaled = scaled != sourceBitmap;
            Bitmap toCompress = scaled;

            // JPEG cannot store transparency, so any alpha is first composited onto white, just as
            // it is when saving.
            if (formatIndex == 0 && scaled.hasAlpha()) {
                flattened = flattenWhite(scaled);
                toCompress = flattened;
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG ignores the slider and is always compressed at 100.
            int q = formatIndex == 1 ? 100 : quality();
            boolean ok = toCompress.compress(compressFormat(), q, bos);
            if (!ok) {
                tvEstimate.setText(R.string.img_convert_estimate_fail);
            } else {
                int size = bos.size();
                // The reported dimensions come from the scaled bitmap; the flattened copy, when
                // there is one, has the same size.
                tvEstimate.setText(getString(R.string.img_convert_estimate_fmt,
                        scaled.getWidth(), scaled.getHeight(), formatSize(size)));
            }
        } catch (Exception e) {
            tvEstimate.setText(R.string.img_convert_estimate_fail);
        } finally {
            // Temporaries are recycled on every path, including failure, because each estimate can
            // allocate full-size bitmaps.
            if (flattened != null && !flattened.isRecycled()) {
                flattened.recycle();
            }
            if (recycleScaled && scaled != null && !scaled.isRecycled()) {
                scaled.recycle();
            }
        }
    }

    /** 将带透明通道的位图铺一层白底后返回新位图 */
    private Bitmap flattenWhite(Bitmap src) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // White is drawn first and the source is drawn over it with default source-over blending,
        // so semi-transparent pixels mix with white.
        canvas.drawColor(android.graphics.Color.WHITE);
        canvas.drawBitmap(src, 0, 0, null);
        return out;
    }

    private String formatSize(int bytes) {
        // Example: 800 gives "800 B", 1536 gives "1.5 KB", and 1048576 gives "1.00 MB".
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            // A fixed locale keeps '.' as the decimal separator whatever the device locale is.
            return String.format(Locale.CHINA, "%.1f KB", bytes / 1024f);
        }
        return String.format(Locale.CHINA, "%.2f MB", bytes / (1024f * 1024f));
    }

    private void refreshSaveEnabled() {
        // Save is usable exactly when a decoded image exists.
        btnSave.setEnabled(sourceBitmap != null);
        btnSave.setAlpha(sourceBitmap != null ? 1.0f : 0.5f);
    }

    private void onSaveClick() {
        // The early return also covers a click that arrives while no image is loaded.
        if (sourceBitmap == null) {
            Toast.makeText(this, R.string.img_convert_pick_first, Toast.LENGTH_SHORT).show();
            return;
        }
        // From Q on, writeToGallery inserts through MediaStore with no storage permission. Older
        // versions need WRITE_EXTERNAL_STORAGE, and after a request the save resumes in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            return;
        }
        saveConverted();
    }

    private void saveConverted() {
        Bitmap scaled = null;
        Bitmap flattened = null;
        boolean recycleScaled = false;
        try {
            scaled = scaledBitmap();
            recycleScaled = scaled != sourceBitmap;
            Bitmap toSave = scaled;

            if (formatIndex == 0 && scaled.hasAlpha()) {
                flattened = flattenWhite(scaled);
                toSave = flattened;
                // Warns the user that the transparency in the image is replaced by white in the
                // saved JPEG.
                Toast.makeText(this, R.string.img_convert_jpeg_alpha, Toast.LENGTH_SHORT).show();
            }

            // The name is a timestamp to the second plus an extension that matches the chosen
            // format.
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
            String name = "IMG_" + time + "." + extension();
            // Uses the same quality rule as updateEstimate, so the saved size matches the estimate
            // shown.
            int q = formatIndex == 1 ? 100 : quality();
            Uri uri = writeToGallery(toSave, name, mimeType(), compressFormat(), q);
            if (uri != null) {
                Toast.makeText(this, R.string.img_convert_save_ok, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.img_convert_save_fail, Toast.LENGTH_SHORT).show();
            }
        } catch (OutOfMemoryError e) {
            Toast.makeText(this, R.string.img_convert_oom, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.img_convert_save_fail, Toast.LENGTH_SHORT).show();
        } finally {
            if (flattened != null && !flattened.isRecycled()) {
                flattened.recycle();
            }
            if (recycleScaled && scaled != null && !scaled.isRecycled()) {
                scaled.recycle();
            }
        }
    }

    private Uri writeToGallery(Bitmap bitmap, String name, String mime,
                               Bitmap.CompressFormat cf, int quality) throws Exception {
        // The item is inserted with IS_PENDING set to 1, so other apps do not see it until it is
        // fully written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            // The image lands in Pictures/ImageConvert, the same folder as in the pre-Q branch
            // below.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ImageConvert");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri itemUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (itemUri == null) {
                return null;
            }
            OutputStream os = getContentResolver().openOutputStream(itemUri);
            if (os == null) {
                // The row that was just inserted is removed when no stream can be opened, so no
                // empty entry is left behind.
                getContentResolver().delete(itemUri, null, null);
                return null;
            }
            try {
                boolean ok = bitmap.compress(cf, quality, os);
                if (!ok) {
                    throw new Exception("compress failed");
                }
                os.flush();
            } catch (Exception e) {
                // The unfinished item is deleted rather than left pending.
                getContentResolver().delete(itemUri, null, null);
                throw e;
            } finally {
                os.close();
            }
            // The values are cleared so that the update changes only IS_PENDING and publishes the
            // finished item.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(itemUri, values, null, null);
            return itemUri;
        } else {
            // Before Q the file is written directly into the public Pictures folder; this depends
            // on the permission checked in onSaveClick.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ImageConvert");
            if (!dir.exists() && !dir.mkdirs()) {
                throw new Exception("mkdir");
            }
            File file = new File(dir, name);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                boolean ok = bitmap.compress(cf, quality, fos);
                if (!ok) {
                    throw new Exception("compress failed");
                }
                fos.flush();
            } finally {
                fos.close();
            }
            ContentValues values = new ContentValues();
            // The DATA column links the row to the written file, and the broadcast asks the media
            // scanner to index it.
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.MIME_TYPE, mime);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            // The file has already been written, so a failed insert still reports success through
            // a file URI.
            if (uri == null) {
                uri = Uri.fromFile(file);
            }
            return uri;
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the decoded image's pixel memory, which can be large, when the activity goes away.
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        super.onDestroy();
    }
}
