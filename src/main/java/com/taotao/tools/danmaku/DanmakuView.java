/*
 * Draws one line of text centred vertically, either fixed at the horizontal centre or scrolling
 * sideways in a repeating loop, with an optional horizontal flip. configure sets the text, colour,
 * size, mode, speed and mirror flag, measures the text width and resets the start time. onDraw
 * works out the scroll position from the clock time elapsed since that start, so the speed does
 * not depend on the frame rate. While running is true, each draw asks for the next animation
 * frame; stop, also called on detach, ends that loop after the current frame.
 */
package com.taotao.tools.danmaku;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 * 弹幕绘制视图
 */
public class DanmakuView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private int mode = DanmakuPrefs.MODE_SCROLL_LEFT;
    private boolean mirror;
    /**
     * Set by configure; onDraw uses it both for the repeat cycle and for the left-to-right start
     * position, so it must be measured again whenever the text or size changes.
     */
    private float textWidth;
    private float speedPxPerSec = 160f;
    private long startMs;
    private boolean running;

    public DanmakuView(Context context) {
        super(context);
        init();
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DanmakuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        // 96 sp is converted to pixels with scaledDensity, so the user's font scale is applied.
        paint.setTextSize(96f * getResources().getDisplayMetrics().scaledDensity);
    }

    public void configure(String text, int textColor, float textSizeSp, int mode,
                          int speedLevel, boolean mirror) {
        this.text = text == null ? "" : text;
        this.mode = mode;
        this.mirror = mirror;
        this.speedPxPerSec = DanmakuPrefs.speedPxPerSec(speedLevel);
        paint.setColor(textColor);
        paint.setTextSize(textSizeSp * getResources().getDisplayMetrics().scaledDensity);
        textWidth = TextUtils.isEmpty(this.text) ? 0f : paint.measureText(this.text);
        startMs = SystemClock.uptimeMillis();
        // 模式 2 为静止居中显示，无需持续重绘
        running = mode != DanmakuPrefs.MODE_STATIC;
        invalidate();
    }

    public void start() {
        startMs = SystemClock.uptimeMillis();
        // The static mode never moves, so no redraw loop is needed.
        running = mode != DanmakuPrefs.MODE_STATIC;
        invalidate();
    }

    public void stop() {
        // Only clears the flag, so a frame that is already posted still draws, but it schedules no
        // further frame.
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (TextUtils.isEmpty(text)) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }

        Paint.FontMetrics fm = paint.getFontMetrics();
        // Because ascent is negative, this centres the glyph box on the view: with ascent -80,
        // descent 20 and h 400, baseline = 200 + 30 = 230.
        float baseline = h / 2f - (fm.ascent + fm.descent) / 2f;

        canvas.save();
        if (mirror) {
            // Scaling by -1 around the centre flips the text horizontally in place, and it applies
            // to both the static and the scrolling branches.
            canvas.scale(-1f, 1f, w / 2f, h / 2f);
        }

        if (mode == DanmakuPrefs.MODE_STATIC) {
            // Alignment goes back to LEFT afterwards because the scroll maths treats x as the
            // text's left edge.
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, w / 2f, baseline, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.restore();
            return;
        }

        paint.setTextAlign(Paint.Align.LEFT);
        // Copies are spaced by at least 160 px, or 40% of the width if that is larger; cycle is
        // the distance from one copy's start to the next.
        float gap = Math.max(w * 0.4f, 160f);
        float cycle = textWidth + gap;
        if (cycle < 1f) {
            cycle = 1f;
        }
        float elapsed = (SystemClock.uptimeMillis() - startMs) / 1000f;
        // Example: after 2.5 s at 160 px/s the text has moved 400 px; with a cycle of 700 the
        // offset is 400, and it wraps back to 0 every 700 px.
        float offset = (elapsed * speedPxPerSec) % cycle;

        // 从右向左滚动
        if (mode == DanmakuPrefs.MODE_SCROLL_LEFT) {
            float x = w - offset;
            // Drawing four copies, one cycle apart from i = -1 to 2, keeps the view filled while
            // the offset wraps.
            for (int i = -1; i <= 2; i++) {
                canvas.drawText(text, x + i * cycle, baseline, paint);
            }
        } else {
            // 从左向右滚动
            float x = -textWidth + offset;
            // Same four-copy loop, but starting one text width off the left edge and moving right
            // as the offset grows.
            for (int i = -1; i <= 2; i++) {
                canvas.drawText(text, x + i * cycle, baseline, paint);
            }
        }
        canvas.restore();

        if (running) {
            // Schedules the next frame only while running, which keeps the loop going with no
            // separate timer.
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the redraw loop before the view leaves its window.
        stop();
        super.onDetachedFromWindow();
    }
}
