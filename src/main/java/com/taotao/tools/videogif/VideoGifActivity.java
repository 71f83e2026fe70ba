/*
 * Lets the user pick a video and turns a stretch of it into a saved, previewed GIF.
 * onActivityResult stores the picked URI and its duration. The make button reaches make()
 * directly, or through onRequestPermissionsResult once storage is granted below API 29. make()
 * checks the two fields and then starts a worker thread. The worker runs encode() into a cache
 * file, copies that file to the gallery with PictureStore.save, and posts done() to the main
 * thread. done() re-enables the button and shows the preview. The making flag keeps a second job
 * from starting while one runs.
 */
package com.taotao.tools.videogif;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;
import com.taotao.tools.gifmaker.AnimatedGifEncoder;
import com.taotao.tools.utils.PictureStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 视频转GIF: frames of a picked video, from a start second for a length of at most 10 s, taken
 * at a fixed rate, scaled to 320 px wide and encoded as a GIF that is saved to Pictures/VideoGif
 * and previewed.
 */
public class VideoGifActivity extends BaseActivity {

    /**
     * Request codes handed to PictureStore, so picker results and permission results can be told
     * apart.
     */
    private static final int REQ_PICK = 5501;
    private static final int REQ_STORAGE = 5502;
    /**
     * Upper bound for the length field only; the start field has no upper bound.
     */
    private static final int MAX_SECONDS = 10;
    /** Ten frames a second. */
    private static final int FRAME_MS = 100;
    /**
     * Every frame is scaled to this width, and its height follows from the frame's aspect ratio.
     */
    private static final int GIF_WIDTH = 320;

    private EditText etStart;
    private EditText etLength;
    private TextView tvInfo;
    private TextView tvStatus;
    private Button btnMake;
    private GifImageView ivPreview;
    /**
     * The drawable now shown; it is recycled before a new one replaces it and in onDestroy.
     */
    private GifDrawable preview;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Uri video;
    /** The picked video's length in ms, or 0 when it cannot be read. */
    private long videoMs;
    /**
     * Set when a job starts and cleared in done(), so double taps or a late permission grant
     * cannot start a second worker.
     */
    private boolean making;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_gif);
        showToolbar(getString(R.string.tool_video_gif));

        etStart = findViewById(R.id.et_start);
        etLength = findViewById(R.id.et_length);
        tvInfo = findViewById(R.id.tv_video_info);
        tvStatus = findViewById(R.id.tv_status);
        ivPreview = findViewById(R.id.gif_preview);
        btnMake = findViewById(R.id.btn_make);
        // The make button doubles as the save button. make() runs at once on API 29+ or when
        // storage is already granted; otherwise it runs only after the grant.
        PictureStore.bindButtons(this, findViewById(R.id.btn_pick), "video/*",
                getString(R.string.video_gif_pick), REQ_PICK, btnMake, REQ_STORAGE, this::make);

        AdEnv.initBannerAd(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = PictureStore.picked(requestCode, resultCode, data, REQ_PICK);
        if (uri == null) {
            return;
        }
        video = uri;
        // A duration of 0 means unknown; the info line then shows the plain picked text, and
        // encode() does not clamp the end.
        videoMs = durationMs(video);
        // For example, 12345 ms is passed as 12.345 seconds.
        tvInfo.setText(videoMs > 0 ? getString(R.string.video_gif_info_fmt, videoMs / 1000f)
                : getString(R.string.video_gif_picked));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PictureStore.onStorageResult(this, requestCode, grantResults, REQ_STORAGE, this::make,
                R.string.video_gif_need_storage);
    }

    private void make() {
        if (making) {
            return;
        }
        if (video == null) {
            Toast.makeText(this, R.string.video_gif_pick_first, Toast.LENGTH_SHORT).show();
            return;
        }
        // parse() gives 0 and 3 for empty fields and -1 for text that is not a number. A bad start
        // such as "abc" therefore fails the start < 0 test, and lengths of 0 or 12 are rejected.
        double start = parse(etStart, 0);
        double length = parse(etLength, 3);
        if (start < 0 || length <= 0 || length > MAX_SECONDS) {
            Toast.makeText(this, R.string.video_gif_range, Toast.LENGTH_SHORT).show();
            return;
        }
        making = true;
        btnMake.setEnabled(false);
        tvStatus.setText(R.string.video_gif_making);
        // The fields are copied into finals so a pick made during the job cannot change its input.
        // For example, start 1.5 and length 2 give fromMs 1500 and toMs 3500.
        final Uri source = video;
        final long duration = videoMs;
        final long fromMs = Math.round(start * 1000);
        final long toMs = fromMs + Math.round(length * 1000);
        new Thread(() -> {
            // Cache file the worker encodes into; done() later reads the preview from it.
            File gif = new File(getCacheDir(), PictureStore.timedName("video_gif_", ".gif"));
            int frames;
            boolean saved = false;
            try {
                frames = encode(source, duration, fromMs, toMs, gif);
                // The gallery copy is made only when at least one frame was encoded; the Writer
                // copies the cache file's bytes into the new entry.
                saved = frames > 0 && PictureStore.save(this, "VideoGif",
                        PictureStore.timedName("VGIF_", ".gif"), "image/gif",
                        os -> os.write(Files.readAllBytes(gif.toPath())));
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                // Any failure, out-of-memory included, becomes -1. That is not 0 and saved stays
                // false, so done() shows the failure message.
                frames = -1;
            }
            final int count = frames;
            final boolean ok = saved;
            // Views may only be touched on the main thread, hence the post.
            main.post(() -> done(count, ok, gif));
        }, "video-gif").start();
    }

    /** Writes the frames from fromMs up to toMs (or the video's end) to the file; returns how many. */
    private int encode(Uri source, long duration, long fromMs, long toMs, File gif) throws IOException {
        // Clamps to the known duration. With duration 2500, from 1500 and to 3500, the end is 2500
        // and frames are taken at 1500, 1600, … 2400, giving 10. If from is at or past the end,
        // the loop never runs and 0 is returned.
        long end = duration > 0 ? Math.min(toMs, duration) : toMs;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        int frames = 0;
        try (FileOutputStream out = new FileOutputStream(gif)) {
            retriever.setDataSource(this, source);
            encoder.setDelay(FRAME_MS);
            encoder.setQuality(10);
            encoder.start(out);
            for (long t = fromMs; t < end; t += FRAME_MS) {
                // getFrameAtTime takes microseconds, hence the * 1000. OPTION_CLOSEST asks for the
                // frame nearest that time rather than a nearby sync frame.
                Bitmap frame = retriever.getFrameAtTime(t * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame == null) {
                    continue;
                }
                // For example, a 1920×1080 frame gives 1080·320/1920 = 180. Math.max keeps a very
                // wide frame from rounding to a height of 0.
                int height = Math.max(1, Math.round(frame.getHeight() * GIF_WIDTH / (float) frame.getWidth()));
                Bitmap scaled = Bitmap.createScaledBitmap(frame, GIF_WIDTH, height, true);
                if (encoder.addFrame(scaled)) {
                    frames++;
                }
                // createScaledBitmap can return the same bitmap when the size already matches;
                // this check keeps one bitmap from being recycled twice.
                if (scaled != frame) {
                    scaled.recycle();
                }
                frame.recycle();
            }
            // With no frames, finish is skipped and done() reports that no frames were found. A
            // failed finish is thrown and reaches make()'s catch as -1.
            if (frames > 0 && !encoder.finish()) {
                throw new IOException("finish");
            }
        } finally {
            retriever.release();
        }
        return frames;
    }

    private void done(int frames, boolean saved, File gif) {
        making = false;
        btnMake.setEnabled(true);
        if (frames == 0) {
            tvStatus.setText("");
            Toast.makeText(this, R.string.video_gif_no_frames, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!saved) {
            tvStatus.setText(R.string.video_gif_fail);
            Toast.makeText(this, R.string.video_gif_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        tvStatus.setText(getString(R.string.video_gif_ok_fmt, frames));
        Toast.makeText(this, getString(R.string.video_gif_ok_fmt, frames), Toast.LENGTH_SHORT).show();
        // The old drawable is freed before the new file is loaded; if loading fails, the view is
        // left empty.
        try {
            releasePreview();
            preview = new GifDrawable(gif);
            ivPreview.setImageDrawable(preview);
        } catch (IOException e) {
            ivPreview.setImageDrawable(null);
        }
    }

    /** The video's length in ms, or 0 when it cannot be read. */
    private long durationMs(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, uri);
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is a string in milliseconds; null, or text that Long.parseLong
            // rejects (a RuntimeException), gives 0.
            return d == null ? 0 : Long.parseLong(d);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            // Release has its own catch, so a failure there cannot replace the value already
            // returned.
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignore) {
            }
        }
    }

    /**
     * The empty argument is the value used for blank input; any text that is not a number gives
     * -1, which make()'s range check rejects.
     */
    private static double parse(EditText et, double empty) {
        String s = et.getText().toString().trim();
        if (s.isEmpty()) {
            return empty;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void releasePreview() {
        if (preview != null) {
            preview.recycle();
            preview = null;
        }
        // The view is cleared as well, so it never keeps drawing a recycled drawable.
        ivPreview.setImageDrawable(null);
    }

    @Override
    protected void onDestroy() {
        releasePreview();
        super.onDestroy();
    }
}
