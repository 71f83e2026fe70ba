/*
 * Draws a colour-vision test plate entirely in code from a ColorBlindPlate. It paints a pale disc
 * clipped to a circle, then a jittered grid of dots, then a scatter of extra dots. A dot takes a
 * colour from the plate's foreground pool when its grid cell is inside the digit mask for
 * plate.answer, and from the background pool otherwise. setPlate stores the plate and invalidates,
 * and onDraw draws nothing until a plate is set. The Random is seeded with plate.seed and always
 * consumed in the same order, so a given plate redraws identically. onMeasure always reports a
 * square.
 */
package com.taotao.tools.colortools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * 石原式色盲检测图绘制：按题目种子程序生成点阵，数字区域与背景取不同色板。
 * 纯程序生成，不依赖任何图片资源。
 */
public class IshiharaPlateView extends View {

    /**
     * Cells per side of both the digit mask and the dot grid; the mask is built GRID by GRID so a
     * grid row and column index it directly.
     */
    private static final int GRID = 32;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw and reset before each use.
     */
    private final Path clipPath = new Path();
    private ColorBlindPlate plate;

    public IshiharaPlateView(Context context) {
        super(context);
        init();
    }

    public IshiharaPlateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IshiharaPlateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.FILL);
    }

    public void setPlate(ColorBlindPlate plate) {
        this.plate = plate;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // Both sides exact: take the smaller. Width not exact but height exact: take the height.
        // Width exact but height not: keep the width. Neither exact: a zero size falls back to
        // 600px, then the smaller side is raised to at least 200dp; e.g. AT_MOST 300 by 500 at
        // density 2 gives min 300, floor 400, so the side is 400.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            w = Math.min(w, h);
        } else if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                w = h;
            } else {
                if (w <= 0) {
                    w = 600;
                }
                if (h <= 0) {
                    h = 600;
                }
                int size = Math.min(w, h);
                float density = getResources().getDisplayMetrics().density;
                int minPx = (int) (200 * density);
                size = Math.max(size, minPx);
                w = h = size;
            }
        }
        // w is passed for both dimensions, so the view is always square.
        setMeasuredDimension(w, w);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (plate == null) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // 96% of half the shorter side leaves a margin around the disc for the outline stroked at
        // the end.
        float r = Math.min(getWidth(), getHeight()) / 2f * 0.96f;

        clipPath.reset();
        clipPath.addCircle(cx, cy, r, Path.Direction.CW);
        // The save is paired with the restore after the dot loops, so the outline below is drawn
        // without the circular clip.
        canvas.save();
        canvas.clipPath(clipPath);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFF5F5F5);
        canvas.drawCircle(cx, cy, r, paint);

        boolean[][] mask = DigitMasks.buildMask(plate.answer, GRID, GRID);
        // The layout depends on the exact sequence of nextFloat and nextInt calls; adding,
        // removing or reordering a call changes every plate drawn for the same seed.
        Random rnd = new Random(plate.seed);
        // The grid spans the disc's bounding square, with (ox, oy) as its top-left corner.
        float cell = (r * 2f) / GRID;
        float ox = cx - r;
        float oy = cy - r;

        for (int row = 0; row < GRID; row++) {
            for (int col = 0; col < GRID; col++) {
                // Each offset is within plus or minus 17.5% of a cell. Both jitter values are
                // drawn before the skip check below, so skipped cells still consume the same
                // random numbers.
                float jitterX = (rnd.nextFloat() - 0.5f) * cell * 0.35f;
                float jitterY = (rnd.nextFloat() - 0.5f) * cell * 0.35f;
                float px = ox + (col + 0.5f) * cell + jitterX;
                float py = oy + (row + 0.5f) * cell + jitterY;
                // Drops dots whose centre lies within a quarter cell of the rim, which removes the
                // square's corner cells.
                if ((float) Math.hypot(px - cx, py - cy) > r - cell * 0.25f) {
                    continue;
                }
                boolean inDigit = mask[row][col];
                int[] pool = inDigit ? plate.fgColors : plate.bgColors;
                paint.setColor(pool[rnd.nextInt(pool.length)]);
                // Radius runs from 0.32 to 0.60 of a cell, and digit dots are 8% larger; e.g. a
                // draw of 0.5 gives 0.46 cell, then 0.4968 inside the digit.
                float radius = cell * (0.32f + rnd.nextFloat() * 0.28f);
                if (inDigit) {
                    radius *= 1.08f;
                }
                canvas.drawCircle(px, py, radius, paint);
            }
        }

        // 在圆内随机补撒小圆点，颜色按所在网格是否属于数字选取
        for (int i = 0; i < 341; i++) {
            // Extra dots sit at a random angle and at 15% to 93% of r from the centre.
            float angle = rnd.nextFloat() * 6.2831853f;
            float dist = r * (0.15f + rnd.nextFloat() * 0.78f);
            float px = cx + (float) Math.cos(angle) * dist;
            float py = cy + (float) Math.sin(angle) * dist;
            // The cell is found from the offset to the grid origin, clamped to 0..GRID-1 so the
            // mask lookup cannot go out of bounds; e.g. px - ox = 10.3 cells gives col 10.
            int col = Math.max(0, Math.min(GRID - 1, (int) ((px - ox) / cell)));
            int row = Math.max(0, Math.min(GRID - 1, (int) ((py - oy) / cell)));
            boolean inDigit = mask[row][col];
            int[] pool = inDigit ? plate.fgColors : plate.bgColors;
            paint.setColor(pool[rnd.nextInt(pool.length)]);
            // These extra dots are smaller, from 0.18 to 0.40 of a cell.
            canvas.drawCircle(px, py, cell * (0.18f + rnd.nextFloat() * 0.22f), paint);
        }

        canvas.restore();
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is at least 2px. Style goes back to FILL afterwards, so the shared paint is
        // not left in STROKE.
        paint.setStrokeWidth(Math.max(2f, cell * 0.12f));
        paint.setColor(0x33000000);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.FILL);
    }
}
