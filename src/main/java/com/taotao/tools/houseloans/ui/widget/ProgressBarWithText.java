/*
 * Draws a progress bar with an optional caption on top of it, in white anti-aliased 12dp text,
 * left-aligned and vertically centered. Calling setTxt stores the caption and redraws at once;
 * null or empty text leaves only the plain bar.
 */
package com.taotao.tools.houseloans.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.taotao.utils.ViewUtil;

public class ProgressBarWithText extends ProgressBar {
    private static final int LEFT_MARGIN = 5;

    String txt;
    Paint mPaint;

    public ProgressBarWithText(Context context) {
        this(context, null);
    }

    public ProgressBarWithText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressBarWithText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initText();
    }

    private void initText() {
        this.mPaint = new Paint();
        this.mPaint.setColor(Color.WHITE);
        this.mPaint.setAntiAlias(true);
        this.mPaint.setTextSize(ViewUtil.dip2px(getContext(), 12.0F));
    }

    public void setTxt(String txt) {
        this.txt = txt;
        invalidate();
    }

    public String getTxt() {
        return this.txt;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (TextUtils.isEmpty(txt)) {
            return;
        }

        Rect rect = new Rect();
        // Text bounds are measured relative to the baseline, so glyphs above it give a negative
        // centerY. Subtracting it moves the baseline down until the glyph box sits centered:
        // height 40 with bounds top -20 and bottom 4 gives centerY -8, so y = 20 + 8 = 28.
        this.mPaint.getTextBounds(txt, 0, txt.length(), rect);
        // Vertically center the text inside the bar
        int y = (getHeight() / 2) - rect.centerY();
        // LEFT_MARGIN is in dp and is converted to pixels on every draw.
        canvas.drawText(txt, ViewUtil.dip2px(getContext(), LEFT_MARGIN), y, this.mPaint);
    }
}
