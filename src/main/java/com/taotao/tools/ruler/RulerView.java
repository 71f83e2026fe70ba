/*
 * Custom view that draws a millimetre ruler along its top edge and another down its left edge.
 * Both start at a fixed dp origin, and their tick spacing comes from the display's physical dpi
 * times a calibration scale. Touches store the finger position, redraw a cross-hair and report the
 * distance from the origin in cm to a single listener; setScale also triggers that report.
 * getReferenceCm picks the length of the accent bar under the top ruler, which the calibration
 * dialog uses.
 */
package com.taotao.tools.ruler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vector screen ruler. Tick spacing comes from the device's reported
 * xdpi/ydpi multiplied by a calibration scale (see {@link RulerActivity});
 * a cross-hair follows the finger and the distances from the ruler origin
 * are reported in cm.
 */
public class RulerView extends View {

    public interface OnMeasureListener {
        void onMeasure(boolean hasPoint, float cmX, float cmY);
    }

    private static final int TICK = Color.parseColor("#1F2430");
    private static final int ACCENT = Color.parseColor("#C941F7");

    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Applies to both axes, so it changes drawing and the cm conversion in dispatchMeasure
     * together.
     */
    private float scale = 1f;     // user calibration multiplier on px-per-mm
    /**
     * While false the cross-hair is not drawn, and the listener gets hasPoint false with zero
     * distances.
     */
    private boolean touching = false;
    private float touchX, touchY;

    private OnMeasureListener measureListener;

    public RulerView(Context context) {
        this(context, null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tickPaint.setColor(TICK);
        tickPaint.setStrokeWidth(dp(1));
        textPaint.setColor(TICK);
        textPaint.setTextSize(sp(11));
        accentPaint.setColor(ACCENT);
        accentPaint.setStrokeWidth(dp(3));
        setBackgroundColor(Color.WHITE);
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
        dispatchMeasure();
    }

    public void setOnMeasureListener(OnMeasureListener listener) {
        this.measureListener = listener;
    }

    /** A reference length (cm, 1 to 5) that fits on the horizontal ruler. */
    public int getReferenceCm() {
        // This is the width after the origin and an 8 dp right margin. Before layout getWidth() is
        // 0, which makes this negative, so 5 is returned.
        float widthPx = getWidth() - originX() - dp(8);
        if (widthPx <= 0 || pxPerCmX() <= 0) return 5;
        // Example: 1080 px wide at density 2.75 leaves 931.5 px; at 400 xdpi that is 157.5 px per
        // cm, giving 5.9, which truncates to 5.
        int cm = (int) (widthPx / pxPerCmX());
        return Math.max(1, Math.min(cm, 5));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawHorizontal(canvas);
        drawVertical(canvas);
        if (touching) {
            // The cross-hair shares the accent paint at 1 dp; drawHorizontal sets it back to 3 dp
            // before its bar on every draw, so neither width carries over.
            accentPaint.setStrokeWidth(dp(1));
            canvas.drawLine(touchX, originY(), touchX, getHeight(), accentPaint);
            canvas.drawLine(originX(), touchY, getWidth(), touchY, accentPaint);
        }
    }

    // ---------------------------------------------------------------------
    // Ruler drawing
    // ---------------------------------------------------------------------

    private void drawHorizontal(Canvas canvas) {
        float x0 = originX();
        float top = dp(6);
        float mmPx = pxPerMmX();
        if (mmPx <= 0) return;
        int mm;
        // This counts the whole millimetres that fit between the origin and 4 dp from the right
        // edge; the inclusive loop puts tick 0 on the origin.
        int maxMm = (int) ((getWidth() - x0 - dp(4)) / mmPx);
        for (mm = 0; mm <= maxMm; mm++) {
            float x = x0 + mm * mmPx;
            float tickLen = tickLen(mm);
            tickPaint.setStrokeWidth(dp(mm % 10 == 0 ? 1.4f : 1f));
            canvas.drawLine(x, top, x, top + tickLen, tickPaint);
            // Every 10 mm tick gets a cm label, including 0, placed to the right of and below the
            // tick.
            if (mm % 10 == 0) {
                canvas.drawText(String.valueOf(mm / 10), x + dp(3), top + tickLen + dp(12), textPaint);
            }
        }
        // Bottom cm strip accent at the reference length
        int refCm = getReferenceCm();
        // The bar runs refCm centimetres from the origin, 44 dp below the top, e.g. 5 cm at 157.5
        // px per cm ends 787.5 px right of the origin.
        float referenceEnd = x0 + refCm * 10 * mmPx;
        accentPaint.setStrokeWidth(dp(3));
        canvas.drawLine(x0, top + dp(28) + dp(16), referenceEnd, top + dp(28) + dp(16), accentPaint);
    }

    private void drawVertical(Canvas canvas) {
        float y0 = originY();
        float left = dp(6);
        float mmPx = pxPerMmY();
        if (mmPx <= 0) return;
        int mm;
        int maxMm = (int) ((getHeight() - y0 - dp(4)) / mmPx);
        for (mm = 0; mm <= maxMm; mm++) {
            float y = y0 + mm * mmPx;
            float tickLen = tickLen(mm);
            tickPaint.setStrokeWidth(dp(mm % 10 == 0 ? 1.4f : 1f));
            canvas.drawLine(left, y, left + tickLen, y, tickPaint);
            // The label test has mm > 0, so the vertical ruler has no 0 label and does not repeat
            // the top ruler's.
            if (mm % 10 == 0 && mm > 0) {
                canvas.drawText(String.valueOf(mm / 10), left + tickLen + dp(2), y + dp(4), textPaint);
            }
        }
    }

    private float tickLen(int mm) {
        // Multiples of 10 are tested first because they are also multiples of 5: 10 mm gives 22
        // dp, 5 mm gives 14 dp and the rest 8 dp.
        if (mm % 10 == 0) return dp(22);
        if (mm % 5 == 0) return dp(14);
        return dp(8);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touching = true;
                touchX = event.getX();
                touchY = event.getY();
                invalidate();
                dispatchMeasure();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                invalidate();
                dispatchMeasure();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void dispatchMeasure() {
        if (measureListener == null) return;
        if (!touching) {
            measureListener.onMeasure(false, 0, 0);
            return;
        }
        float cmX = (touchX - originX()) / pxPerCmX();
        float cmY = (touchY - originY()) / pxPerCmY();
        measureListener.onMeasure(true, cmX, cmY);
    }

    private float originX() { return dp(46); }
    private float originY() { return dp(52); }

    // px per mm, derived from the reported dpi and corrected by `scale`
    private float pxPerMmX() {
        float xdpi = getResources().getDisplayMetrics().xdpi;
        // Values under 10 are treated as unusable and replaced by the logical densityDpi.
        if (xdpi < 10) xdpi = getResources().getDisplayMetrics().densityDpi;
        // Example: 400 dpi gives 400 / 25.4 ≈ 15.75 px per mm, and a scale of 1.25 makes that
        // about 19.69.
        return (xdpi / 25.4f) * scale;
    }

    private float pxPerMmY() {
        float ydpi = getResources().getDisplayMetrics().ydpi;
        if (ydpi < 10) ydpi = getResources().getDisplayMetrics().densityDpi;
        return (ydpi / 25.4f) * scale;
    }

    private float pxPerCmX() { return pxPerMmX() * 10f; }
    private float pxPerCmY() { return pxPerMmY() * 10f; }

    /**
     * dp scales by display density for lines and offsets, while sp uses scaledDensity so label
     * text follows the user's font size setting.
     */
    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    private float sp(float v) {
        return v * getResources().getDisplayMetrics().scaledDensity;
    }
}
