/*
 * Lets the user pick an image, decode it downsampled so neither side exceeds MAX_DECODE pixels,
 * rotate or mirror it repeatedly, and save the result as a JPEG under Pictures/ImageRotate. The
 * single shared state is workingBitmap. Picking replaces it, each transform swaps in a new bitmap
 * and recycles the old one, and showBitmap syncs the preview, size text and save button. Saving
 * goes through MediaStore on API 29 and later. Older versions first need the storage permission,
 * granted through onRequestPermissionsResult, and then write the file directly.
 */
package com.taotao.tools.imagerotate;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 图片旋转 & 镜像工具
 *
 * <p>针对图像越界 / OutOfMemoryError 加多层防护：
 * <ul>
 *   <li>解码前用 inJustDecodeBounds 读取原图尺寸</li>
 *   <li>根据 MAX_DECODE 计算 inSampleSize（建议 2 的幂）</li>
 *   <li>用 ARGB_8888 配置解码</li>
 * </ul>
 */
public class ImageRotateActivity extends BaseActivity {

    /**
     * Request code that routes the picker's result in onActivityResult.
     */
    private static final int REQ_PICK = 4701;
    /**
     * Request code that routes the storage-permission answer in onRequestPermissionsResult.
     */
    private static final int REQ_STORAGE = 4702;

    /** 单边最大像素，超过则降采样 */
    private static final int MAX_DECODE = 4096;

    private ImageView ivPreview;
    private TextView tvInfo;
    private Button btnSave;

    /**
     * The one current image. Each transform builds on the previous result, so two right rotations
     * equal one 180 rotation. A null value means no image is loaded, which disables saving.
     */
    private Bitmap workingBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_rotate);

        showToolbar(getString(R.string.tool_image_rotate));

        ivPreview = findViewById(R.id.iv_preview);
        tvInfo = findViewById(R.id.tv_info);
        btnSave = findViewById(R.id.btn_save);

        findViewById(R.id.btn_pick).setOnClickListener(v -> pickImage());
        findViewById(R.id.btn_rot_left).setOnClickListener(v -> transform(-90f, 1f, 1f));
        findViewById(R.id.btn_rot_right).setOnClickListener(v -> transform(90f, 1f, 1f));
        findViewById(R.id.btn_flip_h).setOnClickListener(v -> transform(0f, -1f, 1f));
        findViewById(R.id.btn_flip_v).setOnClickListener(v -> transform(0f, 1f, -1f));
        findViewById(R.id.btn_rot_180).setOnClickListener(v -> transform(180f, 1f, 1f));
        btnSave.setOnClickListener(v -> onSaveClick());

        // Starts the save button disabled, because no image exists yet.
        refreshSaveEnabled();

        AdEnv.initBannerAd(this);
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent,
                getString(R.string.image_rotate_pick)), REQ_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an empty result falls through silently and leaves the current
        // image untouched.
        if (requestCode == REQ_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                // 先解除预览对旧图的引用，避免绘制已回收的 Bitmap
                ivPreview.setImageBitmap(null);
                // Releasing the old bitmap before decoding keeps two full images from being in
                // memory at once. If the decode then fails, no image remains.
                recycle(workingBitmap);
                workingBitmap = null;
                // Nothing is shown or saveable until the new picture decodes.
                tvInfo.setText("");
                refreshSaveEnabled();
                Bitmap decoded = decodeSampled(data.getData());
                if (decoded == null) {
                    Toast.makeText(this, R.string.image_rotate_decode_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                workingBitmap = decoded;
                showBitmap();
            } catch (OutOfMemoryError e) {
                Toast.makeText(this, R.string.image_rotate_oom, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, R.string.image_rotate_decode_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 按需采样解码，避免 OOM / 巨幅图越界。
     */
    private Bitmap decodeSampled(Uri uri) throws Exception {
        // Decodes in two passes over two separate streams. The first pass reads only the
        // dimensions and the second decodes pixels, so the content is opened twice.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream boundsIn = getContentResolver().openInputStream(uri);
        if (boundsIn == null) {
            return null;
        }
        BitmapFactory.decodeStream(boundsIn, null, bounds);
        boundsIn.close();

        // Halves the size until both sides fit. For 10000x6000 the loop goes 1 → 2 (5000 is still
        // over 4096) → 4 (2500x1500), so sample is 4.
        int sample = 1;
        while (bounds.outWidth / sample > MAX_DECODE || bounds.outHeight / sample > MAX_DECODE) {
            sample *= 2;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The decoder may treat a non-power-of-two sample loosely, so doubling keeps the reduction
        // predictable.
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        InputStream decodeIn = getContentResolver().openInputStream(uri);
        if (decodeIn == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(decodeIn, null, opts);
        } finally {
            decodeIn.close();
        }
    }

    /**
     * 应用变换：rotateDeg 旋转度数；scaleX/scaleY 为 ±1 镜像。
     */
    private void transform(float rotateDeg, float scaleX, float scaleY) {
        // The buttons stay clickable with no image, so this guard shows a hint instead of failing.
        if (workingBitmap == null) {
            Toast.makeText(this, R.string.image_rotate_pick_first, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Matrix m = new Matrix();
            // Mirroring scales by -1 around the bitmap's centre, so the image flips in place
            // instead of moving off its origin.
            if (scaleX != 1f || scaleY != 1f) {
                m.postScale(scaleX, scaleY,
                        workingBitmap.getWidth() / 2f, workingBitmap.getHeight() / 2f);
            }
            if (rotateDeg != 0f) {
                // Rotation is about the origin. createBitmap then fits the output to the
                // transformed bounds, so a 400x300 image turned 90 degrees comes back as 300x400.
                m.postRotate(rotateDeg);
            }
            // The final true requests bilinear filtering. It has little effect on right-angle
            // turns and flips but applies if other angles are passed.
            Bitmap out = Bitmap.createBitmap(workingBitmap, 0, 0,
                    workingBitmap.getWidth(), workingBitmap.getHeight(), m, true);
            // createBitmap can return the source itself, for example with an identity matrix.
            // Recycling it in that case would destroy the image being kept.
            if (out != workingBitmap) {
                recycle(workingBitmap);
                workingBitmap = out;
            }
            showBitmap();
        } catch (OutOfMemoryError oom) {
            Toast.makeText(this, R.string.image_rotate_oom, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called after every successful load or transform, so the preview, the dimension text and the
     * save button always describe workingBitmap.
     */
    private void showBitmap() {
        ivPreview.setImageBitmap(workingBitmap);
        tvInfo.setText(getString(R.string.image_rotate_info_fmt,
                workingBitmap.getWidth(), workingBitmap.getHeight()));
        refreshSaveEnabled();
    }

    private void refreshSaveEnabled() {
        boolean ok = workingBitmap != null;
        btnSave.setEnabled(ok);
        // The button is dimmed as well as disabled so its state is visible.
        btnSave.setAlpha(ok ? 1f : 0.5f);
    }

    private void onSaveClick() {
        if (workingBitmap == null) {
            Toast.makeText(this, R.string.image_rotate_pick_first, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only versions below 29 need WRITE_EXTERNAL_STORAGE. From 29 on, MediaStore inserts into
        // the app's own media entries without it.
        if (Build.VERSION.SDK_INT < 29
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            // The save resumes from onRequestPermissionsResult once the user answers.
            return;
        }
        saveImage();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_STORAGE) {
            // An empty grantResults array, for example after an interrupted request, counts as
            // denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            } else {
                Toast.makeText(this, R.string.image_rotate_need_storage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void saveImage() {
        try {
            // The name comes from the current time down to the second, so saves made in different
            // seconds get distinct names.
            String name = "ROT_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA)
                    .format(new Date()) + ".jpg";
            Uri uri = writeJpeg(workingBitmap, name);
            // A null Uri means the MediaStore row could not be created or opened, so it counts as
            // a failure.
            if (uri != null) {
                Toast.makeText(this, R.string.image_rotate_save_ok, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.image_rotate_save_fail, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.image_rotate_save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private Uri writeJpeg(Bitmap bm, String name) throws Exception {
        Bitmap toSave = bm;
        // JPEG has no alpha channel. A bitmap with transparency is first painted onto opaque
        // white, so transparent areas come out white.
        if (bm.hasAlpha()) {
            toSave = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(toSave);
            c.drawColor(Color.WHITE);
            c.drawBitmap(bm, 0, 0, null);
        }
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ImageRotate");
                // IS_PENDING hides the entry from other apps until the bytes are fully written. It
                // is cleared below.
                cv.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) {
                    return null;
                }
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    if (os == null) {
                        getContentResolver().delete(uri, null, null);
                        return null;
                    }
                    // Quality 92 is fixed. A false return from compress is turned into an
                    // exception so the catch below removes the entry.
                    if (!toSave.compress(Bitmap.CompressFormat.JPEG, 92, os)) {
                        throw new Exception("compress");
                    }
                    os.flush();
                } catch (Exception e) {
                    // The unfinished entry is deleted rather than left pending.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
                // Reuses the ContentValues to send only the pending flag, which publishes the
                // finished image.
                cv.clear();
                cv.put(MediaStore.Images.Media.IS_PENDING, 0);
                getContentResolver().update(uri, cv, null, null);
                return uri;
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "ImageRotate");
                // mkdirs can fail when the directory exists already. Checking exists first keeps
                // that case from being reported as an error.
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new Exception("mkdir");
                }
                File f = new File(dir, name);
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    if (!toSave.compress(Bitmap.CompressFormat.JPEG, 92, fos)) {
                        throw new Exception("compress");
                    }
                    fos.flush();
                }
                ContentValues cv = new ContentValues();
                // DATA points the MediaStore row at the file just written, and the broadcast asks
                // the media scanner to index it.
                cv.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                Uri inserted = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
                // This branch returns a non-null Uri even when the insert fails, by falling back
                // to the plain file Uri.
                return inserted != null ? inserted : Uri.fromFile(f);
            }
        } finally {
            // Only the temporary white-backed copy is recycled here. The caller's bitmap is left
            // intact.
            if (toSave != bm && !toSave.isRecycled()) {
                toSave.recycle();
            }
        }
    }

    /**
     * Accepts null and already-recycled bitmaps, so callers need no checks of their own.
     */
    private void recycle(Bitmap bm) {
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the pixel memory when the screen closes, without waiting for garbage collection.
        recycle(workingBitmap);
        workingBitmap = null;
        super.onDestroy();
    }
}
