/*
 * Draws the options as equal pie slices, clockwise from 12 o'clock, each filled from a repeating
 * 12-colour palette. Each label is drawn tangent to the circle, and an outer ring and a centre hub
 * are added. The view never rotates itself: callers animate its rotation, and rotationForIndex
 * gives the angle that puts a slice's centre at the top.
 */
package com.taotao.tools.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** 彩色抽签转盘，绘制在 Canvas 上，旋转由属性动画驱动。 */
public class WheelView extends View {

    /**
     * Slice i takes COLORS[i % 12], so colours repeat beyond twelve slices.
     */
    private static final int[] COLORS = {
            0xFFC941F7, 0xFF3D8BFF, 0xFF2BB673, 0xFFFF8A3D,
            0xFFE85D75, 0xFF6C5CE7, 0xFF00B8A9, 0xFFF6C445,
            0xFF5B8DEF, 0xFFD46A6A, 0xFF7ED957, 0xFF9B59B6
    };

    private final List<String> options = new ArrayList<>();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0x33FFFFFF);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        hubPaint.setColor(Color.WHITE);
    }

    /**
     * Copies the items, so later changes to the caller's list are not drawn until the next call;
     * null leaves the wheel empty.
     */
    public void setOptions(List<String> items) {
        options.clear();
        if (items != null) {
            options.addAll(items);
        }
        invalidate();
    }

    public List<String> getOptions() {
        return new ArrayList<>(options);
    }

    public int size() {
        return options.size();
    }

    /** 返回使第 index 个扇区中心转到正上方所需的旋转角（度）。 */
    public float rotationForIndex(int index) {
        // The slice centre sits at i*sweep + sweep/2 clockwise from the top, so this negative
        // angle brings it to the top. Example: n = 8, index 2 gives -112.5.
        int n = options.size();
        if (n <= 0) {
            return 0f;
        }
        float sweep = 360f / n;
        // Wraps any index, including negative ones, into 0..n-1; -1 with n = 8 becomes 7.
        int i = ((index % n) + n) % n;
        return -i * sweep - sweep / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = options.size();
        float width = getWidth();
        float height = getHeight();
        float cx = width / 2f;
        float cy = height / 2f;
        float radius = Math.min(cx, cy) - dp(4);
        // An empty list or an undersized view draws only a placeholder disc of at least 1 px.
        if (n <= 0 || radius <= 0) {
            fillPaint.setColor(0xFFE8E0F0);
            canvas.drawCircle(cx, cy, Math.max(radius, 1f), fillPaint);
            return;
        }
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The outer ring below leaves its brighter colour on this paint; the dividers take back
        // their own.
        strokePaint.setColor(0x33FFFFFF);
        strokePaint.setStrokeWidth(dp(2));
        float sweep = 360f / n;
        // Uses 15dp or radius/7 (radius/5.5 for up to 8 slices), whichever is smaller; with radius
        // 150 px and 10 slices that is about 21.4 px when 15dp is larger.
        textPaint.setTextSize(Math.min(dp(15), radius / (n > 8 ? 7f : 5.5f)));
        for (int i = 0; i < n; i++) {
            // Canvas angles run clockwise from 3 o'clock, so -90 starts slice 0 at the top.
            float start = i * sweep - 90f;
            fillPaint.setColor(COLORS[i % COLORS.length]);
            canvas.drawArc(oval, start, sweep, true, fillPaint);
            canvas.drawArc(oval, start, sweep, true, strokePaint);

            String label = options.get(i);
            if (label.length() > 6) {
                label = label.substring(0, 6);
            }
            float mid = start + sweep / 2f;
            double rad = Math.toRadians(mid);
            float textRadius = 0.62f * radius;
            float tx = (float) Math.cos(rad) * textRadius + cx;
            float ty = (float) Math.sin(rad) * textRadius + cy;
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            canvas.save();
            // Rotating by mid + 90 turns the text tangent to the circle, upright for the top
            // slice.
            canvas.rotate(mid + 90f, tx, ty);
            // Shifts the baseline by half of ascent + descent so the text is centred vertically on
            // (tx, ty).
            canvas.drawText(label, tx, ty - (fm.ascent + fm.descent) / 2f, textPaint);
            canvas.restore();
        }
        strokePaint.setColor(0x66FFFFFF);
        strokePaint.setStrokeWidth(dp(3));
        canvas.drawCircle(cx, cy, radius, strokePaint);
        canvas.drawCircle(cx, cy, dp(18), hubPaint);
        fillPaint.setColor(0xFFC941F7);
        canvas.drawCircle(cx, cy, dp(10), fillPaint);
    }

    /**
     * Converts dp to pixels with the display density.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
