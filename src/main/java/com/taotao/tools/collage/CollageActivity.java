/*
 * Lets the user pick two to four images, stitch them vertically, horizontally or into a grid,
 * preview the result and save it as a JPEG to the gallery. Picked URIs go from onActivityResult
 * into photos, which renderThumbs shows as thumbnails decoded on the background executor.
 * makeCollage snapshots the list, decodes each image on the same executor, calls one stitch method
 * and posts the finished bitmap back to the main thread as resultBitmap. onSaveClick then asks for
 * storage permission where needed and hands resultBitmap to writeJpeg. The working flag is read
 * and written only on the main thread, and it blocks picking, clearing, removing and rebuilding
 * while a collage job is pending.
 */
package com.taotao.tools.collage;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片拼图：选 2~4 张图 → 纵向等宽拼接 / 横向等高拼接 / 网格拼接 → 预览 → 保存到相册。
 * <p>
 * 纯自研拼接（{@code createBitmap} + {@code Canvas.drawBitmap}），decode/缩放/重绘全部在后台线程执行。
 */
public class CollageActivity extends BaseActivity {

    /**
     * Request codes that keep the picker result in onActivityResult apart from the storage
     * permission answer in onRequestPermissionsResult.
     */
    private static final int REQ_PICK = 4901;
    private static final int REQ_STORAGE = 4902;

    /**
     * Upper bound on photos; onActivityResult stops appending once it is reached, and makeCollage
     * needs at least two entries.
     */
    private static final int MAX_PHOTOS = 4;
    private static final int MODE_V = 0; // 纵向等宽拼接
    private static final int MODE_H = 1; // 横向等高拼接
    private static final int MODE_GRID = 2; // 网格拼接

    /**
     * Bound passed to decodeBounded for thumbnails; because sampling only goes down in powers of
     * two, each side of a thumbnail ends up at most this size.
     */
    private static final int THUMB = 160;// 缩略图解码边长
    /**
     * Target width for vertical and grid output and target height for horizontal output; sources
     * are decoded with twice this bound, 2160, so downscaling has detail to work from.
     */
    private static final int OUT_LONG = 1080; // 拼图输出的目标边长

    /**
     * Ordered selection; the list order is both the number shown on each thumbnail and the order
     * in which images are stitched.
     */
    private final List<Uri> photos = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so thumbnail decodes and collage jobs run one at a time in submission order,
     * and a collage job waits behind any pending thumbnail loads.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private LinearLayout thumbHost;
    private TextView tvCount, tvStatus;
    private ImageView ivResult;
    private View resultCard;
    private Button chipV, chipH, chipGrid, btnSave;
    private int mode = MODE_V;
    /**
     * Owned by the activity; recycleResult releases it before a new result replaces it, on clear
     * and in onDestroy.
     */
    private Bitmap resultBitmap;
    /**
     * Set in makeCollage and cleared only in the callback it posts, so it spans the whole
     * background job.
     */
    private boolean working;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collage);
        showToolbar(getString(R.string.tool_collage));

        thumbHost = findViewById(R.id.thumb_host);
        tvCount = findViewById(R.id.tv_count);
        tvStatus = findViewById(R.id.tv_status);
        ivResult = findViewById(R.id.iv_result);
        chipV = findViewById(R.id.chip_v);
        chipH = findViewById(R.id.chip_h);
        chipGrid = findViewById(R.id.chip_grid);
        btnSave = findViewById(R.id.btn_save);
        resultCard = findViewById(R.id.result_card);

        findViewById(R.id.btn_add).setOnClickListener(v -> pickImages());
        findViewById(R.id.btn_clear).setOnClickListener(v -> clearAll());
        findViewById(R.id.btn_make).setOnClickListener(v -> makeCollage());
        chipV.setOnClickListener(v -> setMode(MODE_V));
        chipH.setOnClickListener(v -> setMode(MODE_H));
        chipGrid.setOnClickListener(v -> setMode(MODE_GRID));
        btnSave.setOnClickListener(v -> onSaveClick());

        // Styles the chips for the default mode before refreshUi sets the button states.
        setMode(MODE_V);
        refreshUi();

        // 横幅广告
        AdEnv.initBannerAd(this);
    }

    /**
     * Only records the mode and restyles the chips; it takes effect at the next makeCollage, which
     * copies it into curMode, and does not rebuild an existing result.
     */
    private void setMode(int m) {
        mode = m;
        styleChip(chipV, mode == MODE_V);
        styleChip(chipH, mode == MODE_H);
        styleChip(chipGrid, mode == MODE_GRID);
    }

    private void styleChip(Button b, boolean on) {
        b.setTextColor(getResources().getColor(on ? R.color.keyImp : R.color.text_secondary));
        b.setAlpha(on ? 1f : 0.75f);
    }

    /* ---------- 选图（GET_CONTENT 多选） ---------- */
    private void pickImages() {
        if (working) return;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(pick, getString(R.string.collage_add)), REQ_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled picker and a missing result intent.
        if (requestCode != REQ_PICK || resultCode != RESULT_OK || data == null) return;
        List<Uri> added = new ArrayList<>();
        // Multi-select answers arrive as ClipData and a single pick arrives as getData, with
        // ClipData checked first; null item URIs are skipped.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null) added.add(u);
            }
        } else if (data.getData() != null) {
            added.add(data.getData());
        }
        // Appends in picker order with no duplicate check. Example: with three photos selected and
        // two picked, the first is added, then the cap triggers one toast and the second is
        // dropped.
        for (Uri u : added) {
            if (photos.size() >= MAX_PHOTOS) {
                Toast.makeText(this, getString(R.string.collage_max, MAX_PHOTOS), Toast.LENGTH_SHORT).show();
                break;
            }
            photos.add(u);
        }
        renderThumbs();
        refreshUi();
    }

    /**
     * Also recycles any result and hides the result card, so refreshUi disables saving.
     */
    private void clearAll() {
        if (working) return;
        photos.clear();
        recycleResult();
        resultCard.setVisibility(View.GONE);
        renderThumbs();
        refreshUi();
        tvStatus.setText("");
    }

    /* ---------- 已选图片区（缩略图 + 序号 + 移除） ---------- */
    private void renderThumbs() {
        // Rebuilds the whole strip on every change, so every remaining image is decoded again on
        // the executor.
        thumbHost.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < photos.size(); i++) {
            View item = inflater.inflate(R.layout.item_collage_thumb, thumbHost, false);
            ImageView iv = item.findViewById(R.id.iv_thumb);
            TextView order = item.findViewById(R.id.tv_order);
            order.setText(String.valueOf(i + 1));
            Uri uri = photos.get(i);
            loadThumb(uri, iv);
            // Each rebuild captures fresh positions, so after a removal the remaining items are
            // renumbered and their remove buttons point at the right indices.
            final int pos = i;
            item.findViewById(R.id.btn_remove).setOnClickListener(v -> {
                if (working) return;
                photos.remove(pos);
                renderThumbs();
                refreshUi();
            });
            thumbHost.addView(item);
        }
        tvCount.setText(getString(R.string.collage_count, photos.size(), MAX_PHOTOS));
    }

    private void loadThumb(final Uri uri, final ImageView iv) {
        executor.execute(() -> {
            // A failed decode leaves the ImageView unchanged; the bitmap is set on the main thread
            // through the posted runnable.
            final Bitmap bmp = decodeBounded(uri, THUMB);
            main.post(() -> {
                if (bmp != null) iv.setImageBitmap(bmp);
            });
        });
    }

    /**
     * Making needs at least two photos and saving needs a result, and both are disabled while a
     * job runs.
     */
    private void refreshUi() {
        boolean canMake = photos.size() >= 2;
        findViewById(R.id.btn_make).setEnabled(canMake && !working);
        findViewById(R.id.btn_make).setAlpha(canMake && !working ? 1f : 0.5f);
        boolean hasResult = resultBitmap != null;
        btnSave.setEnabled(hasResult && !working);
        btnSave.setAlpha(hasResult && !working ? 1f : 0.5f);
    }

    /* ---------- 拼图：后台 decode 有界图（防 OOM）+ 缩放 + Canvas 重绘 ---------- */
    private void makeCollage() {
        if (working) return;
        if (photos.size() < 2) {
            Toast.makeText(this, R.string.collage_need_two, Toast.LENGTH_SHORT).show();
            return;
        }
        working = true;
        refreshUi();
        tvStatus.setText(R.string.collage_making);
        // The job works on copies of the list and the mode, so changes to either while it runs do
        // not affect the bitmap being built.
        final List<Uri> snapshot = new ArrayList<>(photos);
        final int curMode = mode;
        executor.execute(() -> {
            Bitmap out = null;
            String err = null;
            List<Bitmap> tiles = new ArrayList<>();
            try {
                for (Uri u : snapshot) {
                    // URIs that fail to decode are skipped, so the job continues as long as at
                    // least two images decode.
                    Bitmap b = decodeBounded(u, OUT_LONG * 2);
                    if (b != null) tiles.add(b);
                }
                // Sends the case of fewer than two decoded images into the generic catch, which
                // reports collage_fail.
                if (tiles.size() < 2) throw new Exception("decode");
                out = curMode == MODE_V ? stitchVertical(tiles, OUT_LONG)
                        : curMode == MODE_H ? stitchHorizontal(tiles, OUT_LONG)
                        : stitchGrid(tiles, OUT_LONG);
            } catch (OutOfMemoryError oom) {
                err = getString(R.string.collage_oom);
                out = null;
            } catch (Exception e) {
                err = getString(R.string.collage_fail);
                out = null;
            } finally {
                // The stitch methods draw into new bitmaps, so the decoded tiles are no longer
                // needed on any path; the isRecycled check skips tiles that a stitch method
                // already released.
                for (Bitmap b : tiles) if (b != null && !b.isRecycled()) b.recycle();
            }
            final Bitmap finalOut = out;
            final String finalErr = err;
            main.post(() -> {
                working = false;
                // On failure the previous result, if any, stays on screen and saveable.
                if (finalErr != null || finalOut == null) {
                    tvStatus.setText(finalErr != null ? finalErr : getString(R.string.collage_fail));
                    Toast.makeText(this, finalErr != null ? finalErr : getString(R.string.collage_fail), Toast.LENGTH_SHORT).show();
                    refreshUi();
                    return;
                }
                // The old result is released only after a new one exists, so a failed run never
                // leaves the preview empty.
                recycleResult();
                resultBitmap = finalOut;
                ivResult.setImageBitmap(resultBitmap);
                resultCard.setVisibility(View.VISIBLE);
                tvStatus.setText(getString(R.string.collage_ready, resultBitmap.getWidth(), resultBitmap.getHeight()));
                refreshUi();
            });
        });
    }

    /** 纵向等宽拼接：每张按目标宽等比缩放后从上到下堆叠。 */
    static Bitmap stitchVertical(List<Bitmap> src, int outW) {
        // Each image is scaled to outW and its height follows its aspect ratio. Example: outW 1080
        // gives gap max(2, 5) = 5; sources of 2000x1000 and 1000x2000 become 1080x540 and
        // 1080x2160, for a total height of 540 + 2160 + 5 = 2705.
        List<Bitmap> scaled = new ArrayList<>();
        int gap = Math.max(2, outW / 200);
        Bitmap out = null;
        try {
            int totalH = 0;
            for (Bitmap b : src) {
                float s = outW / (float) b.getWidth();
                // Keeps the height at least 1 px for extremely wide images, because
                // createScaledBitmap rejects a zero size.
                int h = Math.max(1, Math.round(b.getHeight() * s));
                scaled.add(Bitmap.createScaledBitmap(b, outW, h, true));
                totalH += h;
            }
            // Gaps go only between images (n − 1 of them), and the white fill shows through them.
            totalH += gap * (scaled.size() - 1);
            out = Bitmap.createBitmap(outW, totalH, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            c.drawColor(Color.WHITE);
            int y = 0;
            for (int i = 0; i < scaled.size(); i++) {
                c.drawBitmap(scaled.get(i), 0, y, null);
                y += scaled.get(i).getHeight();
                if (i < scaled.size() - 1) y += gap;
            }
            return out;
        } finally {
            // Scaled copies are released after drawing while out goes to the caller. If a source
            // is already outW wide, createScaledBitmap may return the source itself, which the
            // caller's finally then skips.
            for (Bitmap b : scaled) if (b != null && !b.isRecycled()) b.recycle();
        }
    }

    /** 横向等高拼接：每张按目标高等比缩放后从左到右排列。 */
    static Bitmap stitchHorizontal(List<Bitmap> src, int outH) {
        List<Bitmap> scaled = new ArrayList<>();
        // Mirrors stitchVertical on the other axis. Example: a 1000x2000 source at outH 1080
        // becomes 540 wide.
        int gap = Math.max(2, outH / 200);
        Bitmap out = null;
        try {
            int totalW = 0;
            for (Bitmap b : src) {
                float s = outH / (float) b.getHeight();
                int w = Math.max(1, Math.round(b.getWidth() * s));
                scaled.add(Bitmap.createScaledBitmap(b, w, outH, true));
                totalW += w;
            }
            totalW += gap * (scaled.size() - 1);
            out = Bitmap.createBitmap(totalW, outH, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            c.drawColor(Color.WHITE);
            int x = 0;
            for (int i = 0; i < scaled.size(); i++) {
                c.drawBitmap(scaled.get(i), x, 0, null);
                x += scaled.get(i).getWidth();
                if (i < scaled.size() - 1) x += gap;
            }
            return out;
        } finally {
            for (Bitmap b : scaled) if (b != null && !b.isRecycled()) b.recycle();
        }
    }

    /**
     * 网格拼接：把 N 张图排成 cols 列 × ceil(N/cols) 行的网格，
     * 每格 center-crop 填满（cover 缩放 + 居中裁剪），格间保留白边间距，宽度统一到 out 边长。
     * 2 张单行；3 张时最后一格在第二行居中；4 张为 2x2。
     */
    static Bitmap stitchGrid(List<Bitmap> src, int out) {
        int n = src.size();
        // One row of two, or two columns for three or four images. Example: n 3 gives cols 2 and
        // rows (3 + 1) / 2 = 2.
        int cols = n <= 2 ? n : 2; // 2 张单行；3/4 张 2 列
        int rows = (n + cols - 1) / cols;
        int gap = Math.max(4, out / 80); // 外边距 + 格间距同宽
        // Cells are square and share the width left after cols + 1 gaps. Example: out 1080 gives
        // gap 13 and cellW (1080 − 39) / 2 = 520; integer division makes outW 1040 + 39 = 1079,
        // one pixel under out, and outH is also 1079 for two rows.
        int cellW = (out - gap * (cols + 1)) / cols;
        int outW = cellW * cols + gap * (cols + 1);
        int outH = cellW * rows + gap * (rows + 1);
        Bitmap bmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < n; i++) {
            int row = i / cols;
            int col = i % cols;
            float x0 = gap + col * (cellW + gap);
            float y0 = gap + row * (cellW + gap);
            // Centres the lone third cell in the second row. Example: (1079 − 520) / 2 = 279.5.
            if (n == 3 && i == 2) x0 = (outW - cellW) / 2f; // 3 张时末格在第二行居中
            Bitmap cell = fitCenterCrop(src.get(i), cellW, cellW);
            c.drawBitmap(cell, x0, y0, p);
            if (cell != src.get(i)) cell.recycle(); // fitCenterCrop 返回的新位图用完即回收
        }
        return bmp;
    }

    /** center-crop：等比缩放至 cover 目标 w×h 后居中裁剪，返回 w×h 位图。 */
    static Bitmap fitCenterCrop(Bitmap src, int w, int h) {
        // Taking the larger of the two ratios makes the scaled image cover the target on both
        // axes. Example: 2000x1000 into 520x520 gives s = max(0.26, 0.52) = 0.52 and a scaled size
        // of 1040x520.
        float s = Math.max(w / (float) src.getWidth(), h / (float) src.getHeight());
        float sw = src.getWidth() * s;
        float sh = src.getHeight() * s;
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Matrix m = new Matrix();
        m.postScale(s, s);
        // Centres the overflow, so the 1040-wide example is shifted by −260 and loses 260 px on
        // each side.
        m.postTranslate((w - sw) / 2f, (h - sh) / 2f);
        c.drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /** 有界解码：先 inJustDecodeBounds 算采样率再真解码，拦 OOM。 */
    private Bitmap decodeBounded(Uri uri, int maxSide) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream is = getContentResolver().openInputStream(uri);
            if (is == null) return null;
            BitmapFactory.decodeStream(is, null, bounds);
            is.close();
            int sample = 1;
            while (bounds.outWidth / sample > maxSide || bounds.outHeight / sample > maxSide) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            is = getContentResolver().openInputStream(uri);
            if (is == null) return null;
            try {
                return BitmapFactory.decodeStream(is, null, opts);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /* ---------- 保存：Q↑ MediaStore，<Q 写公共 Pictures 目录 ---------- */
    private void onSaveClick() {
        if (resultBitmap == null) {
            Toast.makeText(this, R.string.collage_make_first, Toast.LENGTH_SHORT).show();
            return;
        }
        // Below API 29 writing to the public Pictures folder needs WRITE_EXTERNAL_STORAGE; if it
        // is missing, saving resumes from onRequestPermissionsResult once the user grants it.
        if (Build.VERSION.SDK_INT < 29) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
                return;
            }
        }
        saveResult();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_STORAGE) {
            // Only one permission is requested, so only the first grant result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) saveResult();
            else Toast.makeText(this, R.string.collage_need_storage, Toast.LENGTH_SHORT).show();
        }
    }

    private void saveResult() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
            // The timestamp has one-second resolution, so the name differs only between saves made
            // in different seconds.
            String name = "COL_" + sdf.format(new Date()) + ".jpg";
            // Both a null URI and a thrown exception end in the same failure toast.
            Uri written = writeJpeg(resultBitmap, name);
            if (written == null) {
                Toast.makeText(this, R.string.collage_save_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(this, R.string.collage_save_ok, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.collage_save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /** 把合成图写成相册可见 JPEG，返回落盘 Uri。Q↑ 走 MediaStore（免权限），<Q 写入公共 Pictures/Collage 并登记到 MediaStore。 */
    private Uri writeJpeg(Bitmap bmp, String name) throws Exception {
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Collage");
            // IS_PENDING 1 keeps the entry hidden from other apps until the JPEG bytes are fully
            // written.
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) return null;
            OutputStream os = getContentResolver().openOutputStream(uri);
            if (os == null) {
                getContentResolver().delete(uri, null, null);
                return null;
            }
            // finally 保证流一定关闭：compress/flush 抛错也不泄露 fd（写全 JPEG 字节才释放 pending）。
            try {
                // compress returning false is turned into an exception so saveResult reports
                // failure; the unfinished entry is deleted.
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 92, os)) throw new Exception("compress");
                os.flush();
            } catch (Exception e) {
                getContentResolver().delete(uri, null, null);
                throw e;
            } finally {
                os.close();
            }
            // Clearing IS_PENDING after the stream is closed publishes the finished image to the
            // gallery.
            cv.clear();
            cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(uri, cv, null, null);
            return uri;
        }
        // Legacy path: writes the file directly, then registers it with MediaStore and broadcasts
        // a scan request so gallery apps pick it up.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Collage");
        if (!dir.exists() && !dir.mkdirs()) throw new Exception("mkdir");
        File dst = new File(dir, name);
        FileOutputStream os = new FileOutputStream(dst);
        try {
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 92, os)) throw new Exception("compress");
            os.flush();
        } finally {
            os.close();
        }
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.DATA, dst.getAbsolutePath());
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dst)));
        // Falls back to a file URI when the insert fails, so this path never returns null and
        // reports failure only by throwing.
        return uri != null ? uri : Uri.fromFile(dst);
    }

    /**
     * Leaves resultBitmap null, which makes refreshUi disable the save button.
     */
    private void recycleResult() {
        if (resultBitmap != null && !resultBitmap.isRecycled()) resultBitmap.recycle();
        resultBitmap = null;
        ivResult.setImageBitmap(null);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow discards queued thumbnail and collage tasks before the result bitmap is
        // released.
        executor.shutdownNow();
        recycleResult();
        super.onDestroy();
    }
}
