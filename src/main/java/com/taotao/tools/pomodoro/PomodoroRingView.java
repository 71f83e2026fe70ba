/*
 * Draws a faint full-circle track and, over it, a clockwise arc starting at twelve o'clock whose
 * sweep is the elapsed fraction set by the activity. setProgress and setAccent store state and
 * invalidate, and onDraw reads that state on the next frame.
 */
package com.taotao.tools.pomodoro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 番茄钟倒计时圆环。
 * <p>
 * 用进度环绘制已走过的时间，进度为 0~1 的已走过比例，
 * 支持随模式切换主题色（专注=紫色、短休息=绿色、长休息=蓝色）。
 */
public class PomodoroRingView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();

    private float progress = 0f; // 0~1, how much time has elapsed
    private int accent = 0xFFC941F7;

    public PomodoroRingView(Context context) {
        super(context);
        init();
    }

    public PomodoroRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PomodoroRingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors; the stroke is 14 dp converted to pixels, and round caps
     * give the arc rounded ends.
     */
    private void init() {
        float density = getResources().getDisplayMetrics().density;
        float stroke = 14 * density;

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x33C941F7);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(accent);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * 设置进度。progress 为 0(开始)~1(结束) 的已走过比例。
     */
    public void setProgress(float progress) {
        // Clamped to 0..1, so the sweep never exceeds one full turn or runs backwards.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public void setAccent(int color) {
        this.accent = color;
        progressPaint.setColor(color);
        // Keeps the accent's RGB and replaces its alpha with 0x33, so the track is a faint shade
        // of the same color; & binds tighter than |.
        trackPaint.setColor(color & 0x00FFFFFF | 0x33000000);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = progressPaint.getStrokeWidth();
        // Strokes are centered on the path, so insetting by half the stroke plus 2 px keeps the
        // ring inside the view bounds.
        float inset = stroke / 2 + 2;
        arc.set(inset, inset, getWidth() - inset, getHeight() - inset);

        // -90 degrees is the top of the circle and sweeps run clockwise; e.g. progress 0.25 draws
        // 90 degrees, ending at three o'clock.
        canvas.drawArc(arc, -90, 360, false, trackPaint);
        canvas.drawArc(arc, -90, 360 * progress, false, progressPaint);
    }
}
