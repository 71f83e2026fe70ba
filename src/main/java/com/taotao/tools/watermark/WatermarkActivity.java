/*
 * Lets the user pick an image, stamps a shadowed white text watermark on a copy of it, and saves
 * that copy as a JPEG in the shared Pictures/Watermark folder. A picked image is decoded once,
 * downsampled, into sourceBitmap, which is never drawn on. Each change of text, position, opacity
 * or size redraws a new previewBitmap from it through drawWatermark, and that same bitmap is what
 * gets saved. Settings are restored from preferences in onCreate and written back after each
 * successful redraw. Saving on older Android versions may first go through a storage permission
 * request, whose result then triggers the write.
 */
package com.taotao.tools.watermark;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;
import com.taotao.tools.utils.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 图片加水印
 * <ul>
 * <li>预览 + 保存同源像素合成：{@link #drawWatermark} 同时用于预览与保存，所见即所得</li>
 * <li>输入采样解码(≤4096)，规避大图 OOM；失败 toast 不崩溃</li>
 * <li>阴影文字叠加，按图片短边自适应字号，支持四角与居中 5 个位置</li>
 * <li>保存到本地相册：API29+ 走 MediaStore，更低写入公共图片目录 + MediaScanner</li>
 * </ul>
 */
public class WatermarkActivity extends BaseActivity {

    /**
     * Request codes that tie each result callback back to its request: the image chooser for
     * REQ_PICK and the storage permission dialog for REQ_STORAGE.
     */
    private static final int REQ_PICK = 4401;
    private static final int REQ_STORAGE = 4402;

    /**
     * Preference keys that persistPrefs writes together and onCreate reads back with the same
     * defaults as the fields below.
     */
    private static final String KEY_TEXT = "watermark_text";
    private static final String KEY_POS = "watermark_pos";
    private static final String KEY_ALPHA = "watermark_alpha";
    private static final String KEY_SIZE = "watermark_size";

    /**
     * Position codes shared by the chips and drawWatermark; any other value is drawn at the bottom
     * right by the switch's default branch.
     */
    private static final int POS_TL = 0;
    private static final int POS_TR = 1;
    private static final int POS_BL = 2;
    private static final int POS_BR = 3;
    private static final int POS_CENTER = 4;

    /**
     * 输入大图最大解码尺寸（长边像素）
     */
    private static final int MAX_DECODE = 4096;
    private ImageView ivPreview;
    private TextView tvInfo;
    private EditText etText;
    private TextView tvAlpha;
    private TextView tvSize;
    private SeekBar seekAlpha;
    private SeekBar seekSize;
    private Button chipTl;
    private Button chipTr;
    private Button chipBl;
    private Button chipBr;
    private Button chipCenter;
    private Button btnSave;
    /**
     * sourceBitmap is the decoded input and stays unmodified; previewBitmap is a fresh watermarked
     * copy, shown in ivPreview and written on save. This activity owns both, recycling each when
     * it is replaced and in onDestroy.
     */
    private Bitmap sourceBitmap;
    private Bitmap previewBitmap;
    /**
     * These defaults match the fallbacks used when restoring preferences, so a first launch and a
     * restored launch start out alike.
     */
    private int position = POS_BR;
    private int alphaPercent = 45;
    private int sizePercent = 40;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watermark);
        showToolbar(getString(R.string.tool_watermark));

        ivPreview = findViewById(R.id.iv_preview);
        tvInfo = findViewById(R.id.tv_info);
        etText = findViewById(R.id.et_text);
        tvAlpha = findViewById(R.id.tv_alpha);
        tvSize = findViewById(R.id.tv_size);
        seekAlpha = findViewById(R.id.seek_alpha);
        seekSize = findViewById(R.id.seek_size);
        chipTl = findViewById(R.id.chip_tl);
        chipTr = findViewById(R.id.chip_tr);
        chipBl = findViewById(R.id.chip_bl);
        chipBr = findViewById(R.id.chip_br);
        chipCenter = findViewById(R.id.chip_center);
        btnSave = findViewById(R.id.btn_save);

        // 恢复上次设置
        String lastText = PreferenceUtils.getString(this, KEY_TEXT, getString(R.string.watermark_default_text));
        etText.setText(lastText);
        position = PreferenceUtils.getInt(this, KEY_POS, POS_BR);
        alphaPercent = PreferenceUtils.getInt(this, KEY_ALPHA, 45);
        sizePercent = PreferenceUtils.getInt(this, KEY_SIZE, 40);

        findViewById(R.id.btn_pick).setOnClickListener(v -> pickImage());
        findViewById(R.id.btn_apply).setOnClickListener(v -> applyPreview());
        btnSave.setOnClickListener(v -> onSaveClick());

        chipTl.setOnClickListener(v -> setPosition(POS_TL));
        chipTr.setOnClickListener(v -> setPosition(POS_TR));
        chipBl.setOnClickListener(v -> setPosition(POS_BL));
        chipBr.setOnClickListener(v -> setPosition(POS_BR));
        chipCenter.setOnClickListener(v -> setPosition(POS_CENTER));

        // Each slider starts at zero, so it is offset to its percent range: opacity 10..100 (max
        // 90 + 10) and size 20..100 (max 80 + 20). A stored 45 gives opacity progress 35; a stored
        // 40 gives size progress 20.
        seekAlpha.setMax(90);
        seekAlpha.setProgress(Math.max(10, Math.min(100, alphaPercent)) - 10);
        seekSize.setMax(80);
        seekSize.setProgress(Math.max(20, Math.min(100, sizePercent)) - 20);
        // The listeners are attached after setProgress, so restoring the slider positions does not
        // redraw. fromUser limits redraws to drags, while the labels refresh on any change.
        seekAlpha.setOnSeekBarChangeListener(simpleSeek((p, fromUser) -> {
            alphaPercent = p + 10;
            refreshLabels();
            if (fromUser) applyPreview();
        }));
        seekSize.setOnSeekBarChangeListener(simpleSeek((p, fromUser) -> {
            sizePercent = p + 20;
            refreshLabels();
            if (fromUser) applyPreview();
        }));

        // The chips, labels and Save button are brought in line with the restored state; Save
        // starts disabled because previewBitmap is still null.
        refreshLabels();
        refreshPosChips();
        refreshSaveEnabled();
        AdEnv.initBannerAd(this);
    }

    /**
     * Turns a SeekCb into a full SeekBar listener that forwards only progress changes; touch start
     * and stop are ignored.
     */
    private SeekBar.OnSeekBarChangeListener simpleSeek(SeekCb cb) {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                cb.onChange(p, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        };
    }

    /**
     * Callback holding the slider's raw progress and whether the user moved it.
     */
    private interface SeekCb {
        void onChange(int progress, boolean fromUser);
    }

    /**
     * Opens a chooser for any openable image; the chosen Uri comes back in onActivityResult under
     * REQ_PICK.
     */
    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.watermark_pick)), REQ_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results with no Uri are ignored, and the current image stays as it
        // was.
        if (requestCode == REQ_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                // The old bitmaps are released before the new decode to lower peak memory. The
                // view and both fields let go of them first, so nothing points at a recycled
                // bitmap when the decode fails.
                ivPreview.setImageBitmap(null);
                recycle(sourceBitmap);
                recycle(previewBitmap);
                sourceBitmap = null;
                previewBitmap = null;
                // If decoding returns null, both bitmap fields are already null, so Save stays
                // disabled and later redraws return early.
                sourceBitmap = decodeSampled(data.getData());
                if (sourceBitmap == null) {
                    Toast.makeText(this, R.string.watermark_decode_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Shows the decoded size, which after sampling can be smaller than the file's real
                // size.
                tvInfo.setText(getString(R.string.watermark_info_fmt,
                        sourceBitmap.getWidth(), sourceBitmap.getHeight()));
                applyPreview();
                refreshSaveEnabled();
            } catch (OutOfMemoryError e) {
                Toast.makeText(this, R.string.watermark_oom, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, R.string.watermark_decode_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 采样解码，长边 ≤ MAX_DECODE
     */
    private Bitmap decodeSampled(Uri uri) throws Exception {
        // First pass reads only the dimensions, without pixel memory, so the sample size can be
        // chosen before the real decode.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) return null;
        BitmapFactory.decodeStream(in, null, bounds);
        in.close();

        // The sample size doubles until both sides fit. For example, 6000x4000 fails at 1 (6000 >
        // 4096) and fits at 2 (3000x2000); a 4096x4096 image keeps 1.
        int sample = 1;
        while (bounds.outWidth / sample > MAX_DECODE || bounds.outHeight / sample > MAX_DECODE) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        in = getContentResolver().openInputStream(uri);
        if (in == null) return null;
        // The stream is opened a second time because the bounds pass has already consumed the
        // first one. The result may be null if the content cannot be decoded.
        Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
        in.close();
        return bmp;
    }

    /**
     * A position change updates the chip styles and redraws at once, which also saves the new
     * position.
     */
    private void setPosition(int pos) {
        position = pos;
        refreshPosChips();
        applyPreview();
    }

    private void refreshPosChips() {
        styleChip(chipTl, position == POS_TL);
        styleChip(chipTr, position == POS_TR);
        styleChip(chipBl, position == POS_BL);
        styleChip(chipBr, position == POS_BR);
        styleChip(chipCenter, position == POS_CENTER);
    }

    /**
     * A selected chip gets the keyImp color at full opacity; the others get the secondary text
     * color at 75%.
     */
    private void styleChip(Button b, boolean selected) {
        b.setTextColor(getResources().getColor(selected ? R.color.keyImp : R.color.text_secondary));
        b.setAlpha(selected ? 1f : 0.75f);
    }

    private void refreshLabels() {
        tvAlpha.setText(getString(R.string.watermark_alpha_fmt, alphaPercent));
        tvSize.setText(getString(R.string.watermark_size_fmt, sizePercent));
    }

    /**
     * 绘制到底图并刷新预览
     */
    private void applyPreview() {
        // With no image loaded, nothing is drawn or persisted, so setting changes before a pick
        // are not saved.
        if (sourceBitmap == null) return;
        String text = etText.getText().toString().trim();
        // Blank or whitespace-only input falls back to the default text, and that fallback is what
        // gets persisted.
        if (TextUtils.isEmpty(text)) text = getString(R.string.watermark_default_text);
        try {
            // The previous preview is freed before the copy is made, so the old and new copies are
            // not held at the same time.
            recycle(previewBitmap);
            previewBitmap = drawWatermark(sourceBitmap, text, position, alphaPercent, sizePercent);
            ivPreview.setImageBitmap(previewBitmap);
            // Preferences are written only after a successful draw, so they always describe a
            // watermark that was actually rendered.
            persistPrefs(text);
        } catch (OutOfMemoryError e) {
            // The old preview is already recycled, so the field and the view let go of it.
            previewBitmap = null;
            ivPreview.setImageBitmap(null);
            refreshSaveEnabled();
            Toast.makeText(this, R.string.watermark_oom, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 记忆偏好
     */
    private void persistPrefs(String text) {
        // Stores the effective text, not the raw field content, along with the current position,
        // opacity and size.
        PreferenceUtils.putString(this, KEY_TEXT, text);
        PreferenceUtils.putInt(this, KEY_POS, position);
        PreferenceUtils.putInt(this, KEY_ALPHA, alphaPercent);
        PreferenceUtils.putInt(this, KEY_SIZE, sizePercent);
    }

    /**
     * 把文字水印绘制到位图副本上（图片短边自适应字号，带阴影）
     */
    static Bitmap drawWatermark(Bitmap src, String text, int pos, int alphaPct, int sizePct) {
        // The watermark is drawn on a mutable ARGB_8888 copy, so src stays clean for later redraws
        // with other settings.
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        if (result == null) {
            // 某些色彩格式 copy 失败，强制重建
            result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(result).drawBitmap(src, 0, 0, null);
        }
        Canvas canvas = new Canvas(result);
        int w = result.getWidth();
        int h = result.getHeight();
        // Size and margin scale with the shorter side, so a watermark looks the same in portrait
        // and landscape.
        float base = Math.min(w, h);
        // 字号：短边的 2.8% 加上 7.2% × sizePct/100
        float textSize = base * (0.028f + 0.072f * (sizePct / 100f));

        // For a 3000x2000 image at sizePct 40, the text size is 2000 × (0.028 + 0.072 × 0.4) =
        // 113.6 px; sizePct 20 gives 84.8 px and 100 gives 200 px.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setTextSize(textSize);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // The opacity percent is mapped onto 0..255; 45% gives round(114.75) = 115.
        p.setAlpha(Math.round(255f * (alphaPct / 100f)));
        // 黑色阴影，浅色背景上也清晰
        p.setShadowLayer(textSize * 0.08f, 0, textSize * 0.04f, 0x88000000);

        // At a short side of 2000 the margin is 80 px. th is the full line height from ascent to
        // descent and is used to center the text vertically.
        float margin = base * 0.04f;
        float tw = p.measureText(text);
        Paint.FontMetrics fm = p.getFontMetrics();
        float th = fm.descent - fm.ascent;

        float x;
        float y;
        // drawText places y on the baseline. Because ascent is negative, margin - ascent puts the
        // top of the glyphs at the margin, and h - margin - descent puts their bottom at the
        // margin. No clipping or wrapping is applied, so text wider than the image runs past its
        // edges.
        switch (pos) {
            case POS_TL:
                x = margin;
                y = margin - fm.ascent;
                break;
            case POS_TR:
                x = w - margin - tw;
                y = margin - fm.ascent;
                break;
            case POS_BL:
                x = margin;
                y = h - margin - fm.descent;
                break;
            case POS_CENTER:
                x = (w - tw) / 2f;
                // The center case puts the top of the line at (h - th) / 2 and then moves down by
                // the ascent to reach the baseline.
                y = (h - th) / 2f - fm.ascent;
                break;
            case POS_BR:
            // Unknown position codes share the bottom-right layout.
            default:
                x = w - margin - tw;
                y = h - margin - fm.descent;
                break;
        }
        canvas.drawText(text, x, y, p);
        return result;
    }

    private void refreshSaveEnabled() {
        // Save is enabled exactly when a preview exists; the failure paths that null previewBitmap
        // call this method.
        boolean enabled = previewBitmap != null;
        btnSave.setEnabled(enabled);
        btnSave.setAlpha(enabled ? 1f : 0.5f);
    }

    private void onSaveClick() {
        // Without a decoded image there is nothing to redraw, so the user is asked to pick one
        // first.
        if (sourceBitmap == null) {
            Toast.makeText(this, R.string.watermark_pick_first, Toast.LENGTH_SHORT).show();
            return;
        }
        // 保存前按当前文字与参数重新绘制 previewBitmap
        applyPreview();
        // The redraw just before can fail with out-of-memory and leave previewBitmap null; saving
        // then stops here.
        if (previewBitmap == null) return;

        // API 29+ 保存到公共图库无需权限；低版本需写外部存储权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // After this request, saving continues in onRequestPermissionsResult with the
            // previewBitmap just drawn, with no further redraw.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            return;
        }
        saveImage();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_STORAGE) {
            // A denied or dismissed dialog, which gives an empty result array, ends with a toast
            // only.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            } else {
                Toast.makeText(this, R.string.watermark_need_storage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 保存到公共图库 Pictures/Watermark
     */
    private void saveImage() {
        try {
            // The file name is a timestamp accurate to the second, for example
            // WM_20240101_120000.jpg.
            String name = "WM_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".jpg";
            Uri uri = writeJpeg(previewBitmap, name);
            if (uri != null) {
                Toast.makeText(this, R.string.watermark_save_ok, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.watermark_save_fail, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.watermark_save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private Uri writeJpeg(Bitmap bmp, String name) throws Exception {
        // From API 29 the image goes through MediaStore into Pictures/Watermark, with no direct
        // file path or storage permission needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Watermark");
            // IS_PENDING = 1 keeps the new entry hidden from other apps until the bytes are
            // written and the flag is cleared below.
            cv.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) return null;
            OutputStream os = getContentResolver().openOutputStream(uri);
            if (os == null) {
                // An entry that cannot be opened for writing is deleted, so no empty pending row
                // is left behind.
                getContentResolver().delete(uri, null, null);
                return null;
            }
            try {
                // A false return from compress is turned into an exception, so saveImage reports
                // failure; the unfinished entry is deleted.
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 92, os)) throw new Exception("compress");
                os.flush();
            } catch (Exception e) {
                getContentResolver().delete(uri, null, null);
                throw e;
            } finally {
                // The stream is closed on both success and failure, after the failure path has
                // already deleted the entry.
                os.close();
            }
            cv.clear();
            cv.put(MediaStore.Images.Media.IS_PENDING, 0);
            // Clearing IS_PENDING publishes the finished image to the gallery.
            getContentResolver().update(uri, cv, null, null);
            return uri;
        } else {
            // Before API 29 the JPEG is written straight to the public Pictures/Watermark folder,
            // which needs WRITE_EXTERNAL_STORAGE.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Watermark");
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("mkdir");
            File file = new File(dir, name);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 92, fos)) throw new Exception("compress");
                fos.flush();
            } finally {
                fos.close();
            }
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // The scan broadcast asks the media scanner to index the file, in addition to the
            // direct insert above.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            // A failed insert still counts as a save, since the file exists on disk; its file Uri
            // is returned instead.
            return uri != null ? uri : Uri.fromFile(file);
        }
    }

    /**
     * Null and already-recycled bitmaps are skipped, so this is safe to call again on the same
     * field.
     */
    private void recycle(Bitmap b) {
        if (b != null && !b.isRecycled()) b.recycle();
    }

    @Override
    protected void onDestroy() {
        // Both bitmaps are freed and cleared before the activity is torn down, so their pixel
        // memory is not left held.
        recycle(sourceBitmap);
        recycle(previewBitmap);
        sourceBitmap = null;
        previewBitmap = null;
        super.onDestroy();
    }
}
