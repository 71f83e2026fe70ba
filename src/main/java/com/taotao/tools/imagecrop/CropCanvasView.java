/*
 * Shows a bitmap scaled to fit and centered in the view, with a movable crop frame of a fixed
 * aspect ratio drawn over it, and cuts that region out of the full-resolution bitmap. Layout runs
 * in two stages: layoutImageAndCrop fits the image into the view and builds the draw matrix, then
 * layoutCropOnly sizes the frame from the aspect and cropScale. Size changes, a new bitmap or a
 * new aspect rerun both stages, while a scale change reruns only the second. Dragging moves the
 * frame, and clampCropInsideImage keeps it within the image bounds. crop() maps the frame from
 * view coordinates back to bitmap pixels.
 */
package com.taotao.tools.imagecrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropCanvasView extends View {
    private Bitmap bitmap;
    /**
     * The area the scaled bitmap covers, in view pixels. It stays empty until the view has a size
     * and a bitmap.
     */
    private final RectF imageRect = new RectF();
    /**
     * The crop frame in view pixels. Once it is set, its center is kept across later re-layouts.
     */
    private final RectF cropRect = new RectF();
    private final Matrix drawMatrix = new Matrix();

    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float aspectW = 1f;
    private float aspectH = 1f;
    /**
     * The frame's size as a fraction of the largest frame of the current aspect that fits the
     * image, kept in 0.35..1.
     */
    private float cropScale = 1f;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public CropCanvasView(Context context) {
        this(context, null);
    }

    public CropCanvasView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropCanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dimPaint.setColor(0x99000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2.5f * getResources().getDisplayMetrics().density);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(0x66ffffff);
        gridPaint.setStrokeWidth(1.0f * getResources().getDisplayMetrics().density);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.cropScale = 1f;
        requestLayout();
        // The view may not be measured yet, and layoutImageAndCrop returns early at zero size, so
        // the layout is posted to run after the requested pass. cropRect is not cleared here, so
        // the old crop center carries over and is then clamped into the new image.
        post(this::layoutImageAndCrop);
        invalidate();
    }

    public void setAspect(float width, float height) {
        // The floor of 0.1 keeps the aspect ratio positive and finite when zero or negative values
        // are passed.
        this.aspectW = Math.max(0.1f, width);
        this.aspectH = Math.max(0.1f, height);
        this.cropScale = 1f;
        layoutImageAndCrop();
        invalidate();
    }

    public void setCropScale(float scale) {
        // For example, 1.5 becomes 1 and 0.2 becomes 0.35.
        this.cropScale = Math.max(0.35f, Math.min(1f, scale));
        layoutCropOnly();
        invalidate();
    }

    public float getCropScale() {
        return cropScale;
    }

    public boolean hasBitmap() {
        return bitmap != null && !bitmap.isRecycled();
    }

    public Bitmap crop() {
        if (!hasBitmap() || imageRect.isEmpty() || cropRect.isEmpty()) {
            return null;
        }

        // These factors convert view pixels to bitmap pixels. A 2000px-wide bitmap drawn 500px
        // wide at left 40 gives scaleX 4, so a frame left of 140 maps to (140 - 40) * 4 = 400.
        float scaleX = bitmap.getWidth() / imageRect.width();
        float scaleY = bitmap.getHeight() / imageRect.height();
        int left = Math.round((cropRect.left - imageRect.left) * scaleX);
        int top = Math.round((cropRect.top - imageRect.top) * scaleY);
        int right = Math.round((cropRect.right - imageRect.left) * scaleX);
        int bottom = Math.round((cropRect.bottom - imageRect.top) * scaleY);

        // Rounding can push an edge just outside the bitmap. Clamping keeps left and top on valid
        // pixels, and the following clamps keep the crop at least one pixel wide and tall, so
        // createBitmap gets a valid region.
        left = clamp(left, 0, bitmap.getWidth() - 1);
        top = clamp(top, 0, bitmap.getHeight() - 1);
        right = clamp(right, left + 1, bitmap.getWidth());
        bottom = clamp(bottom, top + 1, bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImageAndCrop();
    }

    private void layoutImageAndCrop() {
        if (bitmap == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        // Fit-center scaling uses the smaller ratio. For example, a 4000x3000 bitmap in a
        // 1080x1600 view gives min(0.27, 0.533) = 0.27, which draws it at 1080x810.
        float scale = Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight);
        float drawWidth = bitmapWidth * scale;
        float drawHeight = bitmapHeight * scale;
        // In the same example, the leftover 790px of height is split evenly, so the image starts
        // at top 395.
        float left = (viewWidth - drawWidth) / 2f;
        float top = (viewHeight - drawHeight) / 2f;

        imageRect.set(left, top, left + drawWidth, top + drawHeight);
        drawMatrix.reset();
        drawMatrix.postScale(scale, scale);
        drawMatrix.postTranslate(left, top);
        layoutCropOnly();
    }

    private void layoutCropOnly() {
        if (imageRect.isEmpty()) {
            return;
        }

        float imageW = imageRect.width();
        float imageH = imageRect.height();
        float targetW;
        float targetH;
        float imageRatio = imageW / imageH;
        float targetRatio = aspectW / aspectH;

        // A wider image bounds the frame by height, and a taller one by width. For example, a
        // 1080x810 image with a 1:1 aspect and cropScale 0.5 takes the first branch: targetH = 405
        // and targetW = 405. The inner checks shrink the frame again if it still exceeds the other
        // dimension.
        if (imageRatio > targetRatio) {
            targetH = imageH * cropScale;
            targetW = targetH * targetRatio;
            if (targetW > imageW) {
                targetW = imageW;
                targetH = targetW / targetRatio;
            }
        } else {
            targetW = imageW * cropScale;
            targetH = targetW / targetRatio;
            if (targetH > imageH) {
                targetH = imageH;
                targetW = targetH * targetRatio;
            }
        }

        // Keep the current crop center if there is one, otherwise center on the image
        float centerX = (cropRect.isEmpty() ? imageRect.centerX() : cropRect.centerX());
        float centerY = (cropRect.isEmpty() ? imageRect.centerY() : cropRect.centerY());
        cropRect.set(centerX - targetW / 2f, centerY - targetH / 2f, centerX + targetW / 2f, centerY + targetH / 2f);
        clampCropInsideImage();
    }

    private void clampCropInsideImage() {
        float dx = 0f;
        float dy = 0f;
        // The checks compute the shift needed to bring the frame back inside the image. When the
        // frame is no larger than the image, at most one check per axis applies.
        if (cropRect.left < imageRect.left) {
            dx = imageRect.left - cropRect.left;
        }
        if (cropRect.right > imageRect.right) {
            dx = imageRect.right - cropRect.right;
        }
        if (cropRect.top < imageRect.top) {
            dy = imageRect.top - cropRect.top;
        }
        if (cropRect.bottom > imageRect.bottom) {
            dy = imageRect.bottom - cropRect.bottom;
        }
        cropRect.offset(dx, dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }

        canvas.drawBitmap(bitmap, drawMatrix, null);
        // Four bands dim everything outside the frame: the full-width top and bottom strips, then
        // the left and right pieces between them, so no area is darkened twice.
        canvas.drawRect(0, 0, getWidth(), cropRect.top, dimPaint);
        canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect, framePaint);

        // These are rule-of-thirds guide lines inside the frame.
        float oneThirdX = cropRect.left + cropRect.width() / 3f;
        float twoThirdX = cropRect.left + cropRect.width() * 2f / 3f;
        float oneThirdY = cropRect.top + cropRect.height() / 3f;
        float twoThirdY = cropRect.top + cropRect.height() * 2f / 3f;
        canvas.drawLine(oneThirdX, cropRect.top, oneThirdX, cropRect.bottom, gridPaint);
        canvas.drawLine(twoThirdX, cropRect.top, twoThirdX, cropRect.bottom, gridPaint);
        canvas.drawLine(cropRect.left, oneThirdY, cropRect.right, oneThirdY, gridPaint);
        canvas.drawLine(cropRect.left, twoThirdY, cropRect.right, twoThirdY, gridPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // DOWN always returns true so later MOVE events keep arriving, but a drag starts
                // only when the touch lands inside the frame.
                dragging = cropRect.contains(lastX, lastY);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    // lastX and lastY follow the raw finger position even when clamping stops the
                    // frame, so the frame moves again as soon as the finger reverses, without
                    // catching up on lost distance.
                    cropRect.offset(dx, dy);
                    clampCropInsideImage();
                    lastX = event.getX();
                    lastY = event.getY();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
}
