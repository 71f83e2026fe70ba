/*
 * Lets the user pick a photo, replaces its background with solid white, blue or red, previews the
 * result and saves it as a JPEG in the shared Pictures collection. A picked image is decoded
 * downscaled into source. Each colour or tolerance change calls scheduleProcess, which snapshots
 * the inputs, bumps jobId and runs replaceBackground on a single worker thread; the output is
 * posted back to the main thread, where only the newest job's bitmap becomes result. The static
 * pipeline estimates the backdrop colour from border-pixel medians, floods matching pixels inward
 * from the edges, adds enclosed backdrop-coloured pockets, then widens and feathers the boundary
 * while painting background pixels the target colour. Saving is enabled only when a result exists
 * and no job is running.
 */
package com.taotao.tools.idphoto;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 证件照神器：选一张人像，用色度键 + 连通洪泛把背景换成指定的纯色。
 *
 * <p>说明：这不是人像分割。算法用四个边缘的背景色中位数当基准，在 YCbCr
 * 色度平面做距离容差，从图像边缘做 BFS 填充，被包围的背景小块再单独填补。
 * 适合背景比较均匀的证件照。</p>
 */
public class IdPhotoActivity extends BaseActivity {

    /**
     * Request codes that route the picker result to onActivityResult and the storage grant to
     * onRequestPermissionsResult.
     */
    private static final int REQ_PICK = 5201;
    private static final int REQ_STORAGE = 5202;

    /**
     * Colour modes, turned into concrete RGB values by targetColor.
     */
    private static final int COLOR_WHITE = 0;
    private static final int COLOR_BLUE = 1;
    private static final int COLOR_RED = 2;

    /** 最长边上限，防止超大图占内存。 */
    private static final int MAX_EDGE = 1600;

    /**
     * Worker results and errors are posted through this handler, so views, result and the working
     * flag are touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs jobs one at a time in submission order, which lets onDestroy queue the
     * source recycle behind any job still reading it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ImageView preview;
    private TextView tvStatus;
    private Button btnSave;
    private SeekBar seekTolerance;

    /**
     * source is the downscaled decode the worker reads; result is the latest processed bitmap,
     * shown and saved, and is replaced and recycled on the main thread.
     */
    private Bitmap source;
    private Bitmap result;
    /** Read by the worker too, which skips a job superseded before it starts. */
    private volatile int jobId;
    /**
     * True from scheduling a job until the newest job's callback arrives; while set, picking is
     * ignored and Save is disabled.
     */
    private boolean working;
    private int colorMode = COLOR_WHITE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_photo);
        showToolbar(getString(R.string.tool_id_photo));

        preview = findViewById(R.id.iv_preview);
        tvStatus = findViewById(R.id.tv_status);
        seekTolerance = findViewById(R.id.seek_tolerance);
        btnSave = findViewById(R.id.btn_save);

        findViewById(R.id.btn_pick).setOnClickListener(v -> pickImage());
        findViewById(R.id.btn_white).setOnClickListener(v -> selectColor(COLOR_WHITE));
        findViewById(R.id.btn_blue).setOnClickListener(v -> selectColor(COLOR_BLUE));
        findViewById(R.id.btn_red).setOnClickListener(v -> selectColor(COLOR_RED));
        btnSave.setOnClickListener(v -> onSaveClick());

        // Progress 0..40 maps through tolerance() to 8..48, so the default of 14 gives a tolerance
        // of 22.
        seekTolerance.setMax(40);
        seekTolerance.setProgress(14);
        seekTolerance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging only updates the label; the costly reprocessing waits for the finger to
                // lift in onStopTrackingTouch.
                tvStatus.setText(getString(R.string.id_photo_tolerance_fmt, tolerance()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                scheduleProcess();
            }
        });
        // Shows the initial tolerance and disables Save, since no result exists yet.
        tvStatus.setText(getString(R.string.id_photo_tolerance_fmt, tolerance()));
        refreshSaveEnabled();
        AdEnv.initBannerAd(this);
    }

    private int tolerance() {
        // The offset keeps the chroma radius at least 8 even at progress 0.
        return 8 + seekTolerance.getProgress();
    }

    private void selectColor(int mode) {
        // Reprocesses even when the same colour is tapped again; a job still running for the old
        // colour is dropped via jobId.
        colorMode = mode;
        scheduleProcess();
    }

    private void pickImage() {
        // Picking is ignored while a job runs, so the source the worker may be reading is not
        // recycled underneath it.
        if (working) return;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.id_photo_pick)), REQ_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, missing data and other request codes are ignored.
        if (requestCode == REQ_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                // A null decode leaves the current photo and result untouched.
                Bitmap bmp = decodeSampled(data.getData());
                if (bmp == null) {
                    Toast.makeText(this, R.string.id_photo_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Old bitmaps are freed before the swap, and result is cleared so Save stays
                // disabled until the new photo is processed.
                recycle(source);
                recycle(result);
                result = null;
                source = bmp;
                preview.setImageBitmap(source);
                refreshSaveEnabled();
                scheduleProcess();
            } catch (OutOfMemoryError oom) {
                Toast.makeText(this, R.string.id_photo_oom, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, R.string.id_photo_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** inSampleSize 按 2 的幂收缩解码，避免一次性解码超大图。 */
    private Bitmap decodeSampled(Uri uri) throws Exception {
        // The first pass reads only the dimensions; the stream is opened a second time because the
        // first pass consumes it.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) return null;
        BitmapFactory.decodeStream(in, null, opts);
        in.close();
        int sample = 1;
        // Doubles the sample until both sides fit MAX_EDGE: a 4000x3000 photo tries 1 and 2 (2000
        // still exceeds 1600) and settles on 4, decoding to about 1000x750.
        while (opts.outWidth / sample > MAX_EDGE || opts.outHeight / sample > MAX_EDGE) {
            sample *= 2;
        }
        BitmapFactory.Options real = new BitmapFactory.Options();
        real.inSampleSize = sample;
        real.inPreferredConfig = Bitmap.Config.ARGB_8888;
        in = getContentResolver().openInputStream(uri);
        if (in == null) return null;
        try {
            // May return null, which the caller reports as a failure.
            return BitmapFactory.decodeStream(in, null, real);
        } finally {
            in.close();
        }
    }

    private void scheduleProcess() {
        // Nothing to do until a photo is loaded.
        if (source == null || source.isRecycled()) return;
        // Mode, tolerance and bitmap are captured here on the main thread, so later UI changes
        // cannot alter a job already queued; the incremented id marks every earlier job stale.
        final int job = ++jobId;
        final int mode = colorMode;
        final int tol = tolerance();
        final Bitmap input = source;
        working = true;
        refreshSaveEnabled();
        tvStatus.setText(R.string.id_photo_working);
        executor.execute(() -> {
            if (job != jobId) return;
            Bitmap out;
            try {
                // The source bitmap is only read; replaceBackground allocates a new output.
                out = replaceBackground(input, targetColor(mode), tol);
            } catch (OutOfMemoryError oom) {
                // Only the newest job clears working and reports the failure; an older job's
                // failure is ignored because a newer job is pending.
                main.post(() -> {
                    if (job != jobId || isFinishing()) return;
                    working = false;
                    refreshSaveEnabled();
                    Toast.makeText(this, R.string.id_photo_oom, Toast.LENGTH_SHORT).show();
                });
                return;
            }
            final Bitmap produced = out;
            main.post(() -> {
                // Outputs of superseded jobs, or any output once the activity is finishing, are
                // freed here instead of being shown.
                if (job != jobId || isFinishing()) {
                    recycle(produced);
                    return;
                }
                // Frees the previous result and points the preview at the replacement in the same
                // step.
                recycle(result);
                result = produced;
                if (result != null) preview.setImageBitmap(result);
                working = false;
                refreshSaveEnabled();
                tvStatus.setText(getString(R.string.id_photo_done_fmt, tolerance()));
            });
        });
    }

    private static int targetColor(int mode) {
        // Blue and red are fixed RGB triples; every other mode value gives white.
        if (mode == COLOR_BLUE) return Color.rgb(67, 142, 219);
        if (mode == COLOR_RED) return Color.rgb(220, 32, 40);
        return Color.WHITE;
    }

    /** 核心：色度键 + 边缘连通 BFS 背景替换。 */
    static Bitmap replaceBackground(Bitmap src, int targetColor, int tolerance) {
        // Works on a copy of the pixels so src is not modified; a fresh ARGB_8888 bitmap receives
        // the recoloured array.
        int w = src.getWidth();
        int h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);

        recolorConnectedBackground(px, w, h, targetColor, tolerance);

        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    static void recolorConnectedBackground(int[] px, int w, int h, int targetColor, int tolerance) {
        int n = w * h;
        // Samples roughly every min(w,h)/80 pixels along the border. For 1000x750, step is 9,
        // giving 112 samples on each horizontal edge and 83 on each vertical edge, 390 in all.
        int step = Math.max(1, Math.min(w, h) / 80);
        // Upper bound on the sample count with slack; for 1000x750 it is (112+84)*4+16 = 800.
        int maxSamples = ((w + step - 1) / step + (h + step - 1) / step) * 4 + 16;
        int[] sampleY = new int[maxSamples];
        int[] sampleCb = new int[maxSamples];
        int[] sampleCr = new int[maxSamples];
        int p = 0;
        for (int x = 0; x < w; x += step) {
            p = pushSample(px, x, sampleY, sampleCb, sampleCr, p);
            p = pushSample(px, (h - 1) * w + x, sampleY, sampleCb, sampleCr, p);
        }
        // Starts at step and stops before h-1 so the corner pixels, already taken by the row loop,
        // are not sampled twice.
        for (int y = step; y < h - 1; y += step) {
            p = pushSample(px, y * w, sampleY, sampleCb, sampleCr, p);
            p = pushSample(px, y * w + (w - 1), sampleY, sampleCb, sampleCr, p);
        }
        if (p == 0) return;

        // Per-channel medians stay on the backdrop colour as long as most border samples are
        // backdrop, even where the subject touches the edge.
        int medY = median(sampleY, p);
        int medCb = median(sampleCb, p);
        int medCr = median(sampleCr, p);
        // The chroma radius is compared squared to avoid square roots; at tolerance 22 it is 484.
        // Luma allows a much wider gap (92 at tolerance 22), so shading on the backdrop still
        // counts.
        int chromaThresh2 = tolerance * tolerance;
        int lumaThresh = tolerance + 70;

        // isBg is the background mask shared by every later stage; seed marks a pixel before
        // enqueuing it, so each pixel enters the queue at most once and n slots suffice.
        boolean[] isBg = new boolean[n];
        int[] queue = new int[n];
        int tail = 0;
        // Every border pixel, not just the sampled ones, may start the flood, using the full
        // thresholds.
        for (int x = 0; x < w; x++) {
            tail = seed(px, isBg, queue, tail, x, medY, medCb, medCr, chromaThresh2, lumaThresh, false);
            tail = seed(px, isBg, queue, tail, (h - 1) * w + x, medY, medCb, medCr, chromaThresh2, lumaThresh, false);
        }
        for (int y = 1; y < h - 1; y++) {
            tail = seed(px, isBg, queue, tail, y * w, medY, medCb, medCr, chromaThresh2, lumaThresh, false);
            tail = seed(px, isBg, queue, tail, y * w + (w - 1), medY, medCb, medCr, chromaThresh2, lumaThresh, false);
        }

        int head = 0;
        while (head < tail) {
            int idx = queue[head++];
            int x = idx % w;
            int y = idx / w;
            // The flood is 4-connected. Inside the fixed ellipse tested by inFace the squared
            // chroma limit is quartered (radius halved), so backdrop-like tones in the middle of
            // the frame spread less readily.
            if (x > 0) tail = seed(px, isBg, queue, tail, idx - 1, medY, medCb, medCr, chromaThresh2, lumaThresh, inFace(x - 1, y, w, h));
            if (x + 1 < w) tail = seed(px, isBg, queue, tail, idx + 1, medY, medCb, medCr, chromaThresh2, lumaThresh, inFace(x + 1, y, w, h));
            if (y > 0) tail = seed(px, isBg, queue, tail, idx - w, medY, medCb, medCr, chromaThresh2, lumaThresh, inFace(x, y - 1, w, h));
            if (y + 1 < h) tail = seed(px, isBg, queue, tail, idx + w, medY, medCb, medCr, chromaThresh2, lumaThresh, inFace(x, y + 1, w, h));
        }

        // Holes are added before fringe cleanup so the cleanup works from the final mask.
        fillEnclosedHoles(px, isBg, w, h, medY, medCb, medCr, chromaThresh2, lumaThresh);
        cleanupFringe(px, isBg, w, h, medCb, medCr, targetColor, tolerance);
    }

    private static void cleanupFringe(int[] px, boolean[] isBg, int w, int h, int medCb, int medCr,
                                      int targetColor, int tolerance) {
        int n = w * h;
        // Fringe pixels get a wider chroma radius than the flood: tolerance+10, e.g. 32 at
        // tolerance 22. Luma is not checked here.
        int thresh = tolerance + 10;
        int thresh2 = thresh * thresh;
        boolean[] fringe = new boolean[n];

        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int idx = y * w + x;
                // The loop bounds skip the outermost ring; the inner face ellipse and skin tones
                // are never reclassified.
                if (isBg[idx] || inFaceCore(x, y, w, h)) continue;
                if (!touchesBg8(isBg, w, h, x, y)) continue;
                int c = px[idx];
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                if (likelySkin(r, g, b)) continue;
                if (chroma2(r, g, b, medCb, medCr) <= thresh2) {
                    // Marked in a separate array and merged afterwards, so pixels promoted in this
                    // scan cannot let the growth cascade; each call widens the mask by at most one
                    // pixel.
                    fringe[idx] = true;
                }
            }
        }
        for (int i = 0; i < n; i++) {
            if (fringe[i]) isBg[i] = true;
        }

        int tr = (targetColor >> 16) & 0xFF;
        int tg = (targetColor >> 8) & 0xFF;
        int tb = targetColor & 0xFF;

        // dist holds the 8-connected (Chebyshev) distance to the nearest background pixel; the
        // initial 4 means farther than 2.
        byte[] dist = new byte[n];
        Arrays.fill(dist, (byte) 4);
        int[] bfs = new int[n];
        int tail = 0;
        for (int i = 0; i < n; i++) {
            if (isBg[i]) {
                dist[i] = 0;
                bfs[tail++] = i;
                // Every background pixel becomes the opaque target colour; pixels at distance 1
                // and 2 are not background, so they keep their originals for the blend below.
                px[i] = 0xFF000000 | (tr << 16) | (tg << 8) | tb;
            }
        }
        int head = 0;
        while (head < tail) {
            int idx = bfs[head++];
            byte dd = dist[idx];
            // Expansion stops at distance 2, so only 0, 1, 2 and the initial 4 ever appear and a
            // byte suffices.
            if (dd >= 2) continue;
            int x = idx % w;
            int y = idx / w;
            for (int oy = -1; oy <= 1; oy++) {
                int ny = y + oy;
                if (ny < 0 || ny >= h) continue;
                for (int ox = -1; ox <= 1; ox++) {
                    int nx = x + ox;
                    if (nx < 0 || nx >= w) continue;
                    int nidx = ny * w + nx;
                    if (dist[nidx] > dd + 1) {
                        dist[nidx] = (byte) (dd + 1);
                        bfs[tail++] = nidx;
                    }
                }
            }
        }

        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int idx = row + x;
                byte dd = dist[idx];
                // Only ring pixels at distance 1 or 2 are blended; background and farther pixels
                // stay as they are.
                if (dd == 0 || dd > 2) continue;

                int c = px[idx];
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                boolean skin = likelySkin(r, g, b);
                // Skin gets the tightest radius so it is barely tinted; the nearest ring gets the
                // widest. At tolerance 22 the radii are 28 for skin, 44 at distance 1 and 36 at
                // distance 2.
                int outerTol = skin ? tolerance + 6 : (dd == 1 ? tolerance + 22 : tolerance + 14);
                int outerTol2 = outerTol * outerTol;
                int cd2 = chroma2(r, g, b, medCb, medCr);
                if (cd2 > outerTol2) continue;

                // t lies in 0..1 because cd2 is within outerTol2, so keep stays in 0..0.7 and
                // every channel lands between target and original. Example: tolerance 22, distance
                // 1, non-skin, chroma gap 22: t = 0.5, keep = 0.25*0.2 = 0.05, so the pixel
                // becomes 95% target colour.
                float t = (float) Math.sqrt(cd2) / outerTol;
                float keep = t * t * (dd == 1 ? 0.20f : 0.50f);
                // Skin keeps at least 70% of its own colour.
                if (skin) keep = Math.max(keep, 0.70f);
                int nr = (int) (tr + (r - tr) * keep);
                int ng = (int) (tg + (g - tg) * keep);
                int nb = (int) (tb + (b - tb) * keep);
                px[idx] = 0xFF000000 | (nr << 16) | (ng << 8) | nb;
            }
        }
    }

    /**
     * True if any of the eight neighbours is background; the pixel itself and out-of-range cells
     * are skipped.
     */
    private static boolean touchesBg8(boolean[] isBg, int w, int h, int x, int y) {
        for (int oy = -1; oy <= 1; oy++) {
            int ny = y + oy;
            if (ny < 0 || ny >= h) continue;
            for (int ox = -1; ox <= 1; ox++) {
                int nx = x + ox;
                if (nx < 0 || nx >= w || (ox == 0 && oy == 0)) continue;
                if (isBg[ny * w + nx]) return true;
            }
        }
        return false;
    }

    /**
     * Converts pixel idx to YCbCr, stores it at slot p and returns the next free slot; the caller
     * sized the arrays.
     */
    private static int pushSample(int[] px, int idx, int[] lumaOut, int[] cbOut, int[] crOut, int p) {
        int c = px[idx];
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        lumaOut[p] = luma(r, g, b);
        cbOut[p] = cb(r, g, b);
        crOut[p] = cr(r, g, b);
        return p + 1;
    }

    /**
     * Admits pixel idx into the flood if it is not yet background, not skin, and within the chroma
     * and luma limits; relaxed quarters the squared chroma limit with a floor of 4.
     */
    private static int seed(int[] px, boolean[] isBg, int[] queue, int tail, int idx,
                            int medY, int medCb, int medCr, int chromaThresh2, int lumaThresh, boolean relaxed) {
        if (isBg[idx]) return tail;
        int c = px[idx];
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        if (likelySkin(r, g, b)) return tail;

        int currentChromaThresh = relaxed ? Math.max(4, chromaThresh2 / 4) : chromaThresh2;
        if (chroma2(r, g, b, medCb, medCr) > currentChromaThresh) return tail;
        if (Math.abs(luma(r, g, b) - medY) > lumaThresh) return tail;

        isBg[idx] = true;
        queue[tail++] = idx;
        return tail;
    }

    /**
     * Each candidate region of backdrop-coloured pixels is grown once with 4-connected BFS and
     * added to isBg only if enclosed and small enough; isHole is never cleared, so every pixel is
     * explored at most once across all regions.
     */
    private static void fillEnclosedHoles(int[] px, boolean[] isBg, int w, int h,
                                          int medY, int medCb, int medCr,
                                          int chromaThresh2, int lumaThresh) {
        int n = w * h;
        // Regions larger than max(80, n/4) are rejected; for 1000x750 that is 187500 pixels. Luma
        // is relaxed by a further 50.
        int maxHole = Math.max(80, n / 4);
        int holeLumaThresh = lumaThresh + 50;
        boolean[] isHole = new boolean[n];
        int[] bfs = new int[n];
        for (int i = 0; i < n; i++) {
            if (isBg[i] || isHole[i] || inFaceCore(i % w, i / w, w, h)) continue;
            if (!matchesBackground(px[i], medY, medCb, medCr, chromaThresh2, holeLumaThresh)) continue;

            // bfs is reused per region from index 0; a rejected region is still fully explored, so
            // its pixels are not picked as new seeds.
            bfs[0] = i;
            isHole[i] = true;
            int tail = 1;
            int head = 0;
            boolean touchesBorder = false;
            boolean tooLarge = false;
            while (head < tail) {
                int idx = bfs[head++];
                int x = idx % w;
                int y = idx / w;
                // Reaching the image edge means the region is not enclosed, so it is rejected.
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) touchesBorder = true;
                if (tail > maxHole) tooLarge = true;
                tail = enqueueHole(px, isBg, isHole, bfs, tail, w, h,
                        x - 1, y, medY, medCb, medCr, chromaThresh2, holeLumaThresh);
                tail = enqueueHole(px, isBg, isHole, bfs, tail, w, h,
                        x + 1, y, medY, medCb, medCr, chromaThresh2, holeLumaThresh);
                tail = enqueueHole(px, isBg, isHole, bfs, tail, w, h,
                        x, y - 1, medY, medCb, medCr, chromaThresh2, holeLumaThresh);
                tail = enqueueHole(px, isBg, isHole, bfs, tail, w, h,
                        x, y + 1, medY, medCb, medCr, chromaThresh2, holeLumaThresh);
            }
            if (!touchesBorder && !tooLarge) {
                for (int k = 0; k < tail; k++) isBg[bfs[k]] = true;
            }
        }
    }

    /**
     * Bounds-checked neighbour test with the same exclusions as the seed scan: known background,
     * already visited, and the inner face ellipse.
     */
    private static int enqueueHole(int[] px, boolean[] isBg, boolean[] isHole, int[] bfs, int tail,
                                   int w, int h, int x, int y,
                                   int medY, int medCb, int medCr, int chromaThresh2, int lumaThresh) {
        if (x < 0 || y < 0 || x >= w || y >= h) return tail;
        int idx = y * w + x;
        if (isBg[idx] || isHole[idx] || inFaceCore(x, y, w, h)) return tail;
        if (!matchesBackground(px[idx], medY, medCb, medCr, chromaThresh2, lumaThresh)) return tail;
        isHole[idx] = true;
        bfs[tail++] = idx;
        return tail;
    }

    /**
     * The same test as seed without the relaxed case, and without changing the mask.
     */
    private static boolean matchesBackground(int argb, int medY, int medCb, int medCr,
                                             int chromaThresh2, int lumaThresh) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        if (likelySkin(r, g, b)) return false;
        if (chroma2(r, g, b, medCb, medCr) > chromaThresh2) return false;
        return Math.abs(luma(r, g, b) - medY) <= lumaThresh;
    }

    /**
     * Fixed ellipse centred at 50% width and 40% height with semi-axes of 18% of width and 24% of
     * height; for 1000x750 that is centre (500,300) with radii 180 by 180.
     */
    private static boolean inFace(int x, int y, int w, int h) {
        float nx = (x - w * 0.50f) / (w * 0.18f);
        float ny = (y - h * 0.40f) / (h * 0.24f);
        return nx * nx + ny * ny < 1.0f;
    }

    /**
     * Smaller ellipse centred at (50%, 36%) with semi-axes of 12% of width and 13% of height, e.g.
     * centre (500,270) and radii 120 by 97.5 for 1000x750. Pixels inside are excluded from hole
     * filling and fringe growth.
     */
    private static boolean inFaceCore(int x, int y, int w, int h) {
        float nx = (x - w * 0.50f) / (w * 0.12f);
        float ny = (y - h * 0.36f) / (h * 0.13f);
        return nx * nx + ny * ny < 1.0f;
    }

    /**
     * Fixed-point weights summing to 256, so white maps to 255 and black to 0.
     */
    private static int luma(int r, int g, int b) {
        return (77 * r + 150 * g + 29 * b) >> 8;
    }

    /**
     * Coefficients sum to zero, so any grey (r=g=b) maps to 128, as it does in cr below.
     */
    private static int cb(int r, int g, int b) {
        return ((-43 * r - 85 * g + 128 * b) >> 8) + 128;
    }

    private static int cr(int r, int g, int b) {
        return ((128 * r - 107 * g - 21 * b) >> 8) + 128;
    }

    /**
     * Accepts reddish, bright-enough colours and rejects those with g above 200 and b above 190.
     * Example (200,150,120) passes: r exceeds g, r-b = 80, r-g = 50 and spread 80. White fails
     * because r is not greater than g.
     */
    private static boolean likelySkin(int r, int g, int b) {
        if (r < 90 || g < 40 || b < 25) return false;
        if (g > 200 && b > 190) return false;
        return r > g && (r - b) >= 28 && (r - g) >= 12
                && (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b))) >= 22;
    }

    /**
     * Squared distance in the CbCr plane, ignoring luma; callers compare it with squared radii.
     */
    private static int chroma2(int r, int g, int b, int medCb, int medCr) {
        int dCb = cb(r, g, b) - medCb;
        int dCr = cr(r, g, b) - medCr;
        return dCb * dCb + dCr * dCr;
    }

    /**
     * Sorts a copy of the first count entries and returns the upper middle one; for [1,3,5,9] that
     * is 5. count must be at least 1.
     */
    private static int median(int[] arr, int count) {
        int[] tmp = new int[count];
        System.arraycopy(arr, 0, tmp, 0, count);
        Arrays.sort(tmp);
        return tmp[count / 2];
    }

    private void refreshSaveEnabled() {
        // Save is usable only with a finished result and no job pending; it is dimmed otherwise.
        boolean enabled = result != null && !working;
        btnSave.setEnabled(enabled);
        btnSave.setAlpha(enabled ? 1f : 0.5f);
    }

    private void onSaveClick() {
        if (result == null || working) {
            Toast.makeText(this, R.string.id_photo_pick_first, Toast.LENGTH_SHORT).show();
            return;
        }
        // Before API 29 the file is written directly to public Pictures, which needs the runtime
        // storage permission; the save resumes in onRequestPermissionsResult once granted.
        if (Build.VERSION.SDK_INT < 29
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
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
            // Only one permission is requested, so the first result decides.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            } else {
                Toast.makeText(this, R.string.id_photo_need_storage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void saveImage() {
        try {
            // Timestamp to the second; the locale is pinned so the digits do not follow the device
            // locale.
            String name = "ID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".jpg";
            // writeJpeg returns null when an entry cannot be created or opened and throws on write
            // errors; both end in the failure toast.
            Uri uri = writeJpeg(result, name);
            if (uri == null) {
                Toast.makeText(this, R.string.id_photo_save_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(this, R.string.id_photo_save_ok, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.id_photo_save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /** 写 JPEG。Android 10+ 走 MediaStore，旧版走公共 Pictures 目录。 */
    private Uri writeJpeg(Bitmap bmp, String name) throws Exception {
        // API 29+: the entry is inserted as pending, written, then published by clearing
        // IS_PENDING, so other apps do not see a partial file.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/IdPhoto");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) return null;
            OutputStream os = getContentResolver().openOutputStream(uri);
            if (os == null) {
                // An entry that cannot be opened is removed so no empty pending row remains.
                getContentResolver().delete(uri, null, null);
                return null;
            }
            try {
                // JPEG at quality 92; compress returning false becomes an exception so the cleanup
                // path runs.
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 92, os)) throw new Exception("compress");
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
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IdPhoto");
            // An existing directory is reused; a failed mkdirs aborts the save.
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("mkdir");
            File file = new File(dir, name);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 92, fos)) throw new Exception("compress");
                fos.flush();
            } finally {
                fos.close();
            }
            ContentValues values = new ContentValues();
            // Registers the file in MediaStore and asks the scanner to index it; if the insert
            // returns null, the file URI is returned so the save still counts as successful.
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            return uri != null ? uri : Uri.fromFile(file);
        }
    }

    /**
     * Tolerates null and already-recycled bitmaps, so callers can free unconditionally.
     */
    private static void recycle(Bitmap b) {
        if (b != null && !b.isRecycled()) b.recycle();
    }

    /**
     * Bumping jobId makes queued jobs skip and any result still in flight be discarded by its
     * posted callback. The source is recycled on the worker, after any job still reading it.
     */
    @Override
    protected void onDestroy() {
        jobId++;
        final Bitmap oldSource = source;
        executor.execute(() -> recycle(oldSource));
        // result is freed directly because the worker never reads it; only source needs the queued
        // recycle.
        recycle(result);
        source = null;
        result = null;
        // Already queued tasks, including the source recycle, still run; no new tasks are
        // accepted.
        executor.shutdown();
        super.onDestroy();
    }
}
