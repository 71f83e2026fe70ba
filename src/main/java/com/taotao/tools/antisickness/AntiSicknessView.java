package com.taotao.tools.antisickness;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rows of dots along the four edges of the screen, shifted together by an offset in pixels. The
 * dots are drawn only while the cues run.
 */
public class AntiSicknessView extends View {

    private static final int DOTS_PER_SIDE = 6;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float margin;
    private boolean running;
    private float offsetX;
    private float offsetY;

    public AntiSicknessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 8 * density;
        margin = 56 * density;
        dotPaint.setColor(0xFF3F7FE0);
    }

    public void setRunning(boolean running) {
        this.running = running;
        setOffset(0, 0);
    }

    public void setOffset(float dx, float dy) {
        offsetX = dx;
        offsetY = dy;
        invalidate();
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!running) {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        // The dots sit a margin inside each edge so an offset in either direction stays visible.
        for (int i = 0; i < DOTS_PER_SIDE; i++) {
            float fx = w * (i + 0.5f) / DOTS_PER_SIDE;
            float fy = h * (i + 0.5f) / DOTS_PER_SIDE;
            canvas.drawCircle(fx + offsetX, margin / 2 + offsetY, radius, dotPaint);
            canvas.drawCircle(fx + offsetX, h - margin / 2 + offsetY, radius, dotPaint);
            canvas.drawCircle(margin / 2 + offsetX, fy + offsetY, radius, dotPaint);
            canvas.drawCircle(w - margin / 2 + offsetX, fy + offsetY, radius, dotPaint);
        }
    }
}
