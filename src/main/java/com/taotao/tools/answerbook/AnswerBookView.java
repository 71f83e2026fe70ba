/*
 * Draws an open book as two page views, with a third page that turns from right to left to reveal
 * a new text. At rest, the left page shows the previously turned text and the right page shows the
 * current one. flipTo stacks the new text underneath, swings the old right page to its spine and
 * then unfolds it as the new left page. The texts are committed only when the animation completes.
 * The book starts on a jacket (cover) face, and after the first completed flip it never shows the
 * jacket again.
 */
package com.taotao.tools.answerbook;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * A lightweight 3D-style hardcover answer book. It always shows two readable
 * pages and flips the right page over to the left with a Y-axis rotation.
 */
public class AnswerBookView extends FrameLayout {
    public interface FlipListener {
        void onFlipEnd(String finalAnswer);
    }

    /**
     * The three children are added in the order left, under, fly, so the flying page is drawn on
     * top of the page beneath it.
     */
    private final PageFace leftPage;
    private final PageFace rightUnder;
    private final PageFace rightFly;
    private ValueAnimator animator;
    private boolean flipping;
    private String currentText = "";
    private String turnedText = "";
    /**
     * True until the first completed flip, so the very first turn lifts the cover instead of a
     * text page.
     */
    private boolean currentIsJacket = true;

    public AnswerBookView(Context context) {
        this(context, null);
    }

    public AnswerBookView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnswerBookView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClipChildren(false);
        setClipToPadding(false);
        leftPage = new PageFace(context);
        rightUnder = new PageFace(context);
        rightFly = new PageFace(context);
        addView(leftPage);
        addView(rightUnder);
        addView(rightFly);
        leftPage.setShowTitle(false);
        rightUnder.setShowTitle(true);
        rightFly.setShowTitle(true);
        applyRest();
    }

    public boolean isFlipping() {
        return flipping;
    }

    public void flipTo(String next, FlipListener listener) {
        if (flipping || next == null) return;
        // Before the first layout the pages have no size to pivot on, so the call is reposted to
        // run after layout; flipping stays false until then.
        if (getWidth() == 0) {
            post(() -> flipTo(next, listener));
            return;
        }
        flipping = true;
        layoutPages();
        String leaving = currentText;
        boolean leavingJacket = currentIsJacket;
        rightUnder.setJacket(false);
        rightUnder.setContent(next);
        // The old right face goes onto the flying page. If it was the jacket, the left page gets
        // no text, because the back of the cover is blank.
        rightFly.setJacket(leavingJacket);
        rightFly.setContent(leaving);
        rightFly.setVisibility(VISIBLE);
        rightFly.setRotationY(0f);
        leftPage.setJacket(false);
        leftPage.setContent(leavingJacket ? "" : leaving);
        // The left page starts edge-on at 90° and hidden, so it only appears in the second half of
        // the animation.
        leftPage.setRotationY(90f);
        leftPage.setVisibility(INVISIBLE);

        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(880);
        animator.setInterpolator(new DecelerateInterpolator(1.4f));
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            // A large camera distance reduces perspective distortion. For example, at density 2
            // this is 14000.
            float camera = 7000 * getResources().getDisplayMetrics().density;
            // In the first half, the flying page rotates about its left (spine) edge from 0 to
            // -90°, so value 0.25 gives -45°. In the second half, the left page rotates about its
            // right edge from 90 back to 0, so value 0.75 gives 45°. At 0.5 both pages are
            // edge-on, which hides the swap.
            if (value < 0.5f) {
                rightFly.setVisibility(VISIBLE);
                rightFly.setCameraDistance(camera);
                rightFly.setPivotX(0f);
                rightFly.setPivotY(rightFly.getHeight() / 2f);
                rightFly.setRotationY(-90f * (value / 0.5f));
                leftPage.setVisibility(INVISIBLE);
            } else {
                rightFly.setVisibility(INVISIBLE);
                leftPage.setVisibility(VISIBLE);
                leftPage.setCameraDistance(camera);
                leftPage.setPivotX(leftPage.getWidth());
                leftPage.setPivotY(leftPage.getHeight() / 2f);
                leftPage.setRotationY(90f * (1f - ((value - 0.5f) / 0.5f)));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationEnd(Animator animation) {
                // cancel() calls this right after onAnimationCancel, so a cancelled flip stops
                // here. State is committed only for a completed flip; a cancel just restores the
                // previous resting state, keeping the old texts.
                if (cancelled) return;
                // After this flip the jacket is gone, so later flips always move a text page.
                turnedText = leavingJacket ? "" : leaving;
                currentText = next;
                currentIsJacket = false;
                flipping = false;
                applyRest();
                if (listener != null) listener.onFlipEnd(next);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                flipping = false;
                applyRest();
            }
        });
        animator.start();
    }

    /**
     * Puts all pages back in their resting pose from the committed fields. Both a completed flip
     * and a cancelled one end here, so the view never stays half-turned.
     */
    private void applyRest() {
        leftPage.setRotationY(0f);
        leftPage.setJacket(false);
        leftPage.setContent(turnedText);
        leftPage.setVisibility(VISIBLE);
        rightUnder.setJacket(currentIsJacket);
        rightUnder.setContent(currentText);
        rightUnder.setVisibility(VISIBLE);
        rightFly.setRotationY(0f);
        rightFly.setVisibility(INVISIBLE);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The children are positioned by hand rather than by the FrameLayout gravity rules.
        layoutPages();
    }

    private void layoutPages() {
        int width = getWidth();
        int height = getHeight();
        // Skipped until the view has a size; flipTo reposts itself for the same reason.
        if (width <= 0 || height <= 0) return;
        int inset = dp(6);
        int center = width / 2;
        // The page margin is 6 dp and there is a 4 dp gap at the spine. For example, with width
        // 600 px at density 2: left page 12..296, right pages 304..588.
        leftPage.layout(inset, inset, center - dp(2), height - inset);
        rightUnder.layout(center + dp(2), inset, width - inset, height - inset);
        rightFly.layout(center + dp(2), inset, width - inset, height - inset);
        // Pivots are reset on every layout so both rotations hinge on the spine, even after a size
        // change.
        rightFly.setPivotX(0f);
        rightFly.setPivotY(rightFly.getHeight() / 2f);
        leftPage.setPivotX(leftPage.getWidth());
        leftPage.setPivotY(leftPage.getHeight() / 2f);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, so dp(6) at density 2.75 is 16.5, which gives 17.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling runs onAnimationCancel, which clears flipping and restores the resting pose
        // without calling the listener.
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }

    private static final class PageFace extends View {
        private boolean jacket;
        private boolean showTitle = true;
        private String content = "";
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PageFace(Context context) {
            super(context);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
            // Draws into a hardware layer, so the rotation transforms the cached layer instead of
            // redrawing the page each frame.
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        void setJacket(boolean jacket) {
            this.jacket = jacket;
            invalidate();
        }

        void setContent(String value) {
            this.content = value == null ? "" : value;
            invalidate();
        }

        void setShowTitle(boolean value) {
            // Does not invalidate, so a change appears only at the next redraw.
            showTitle = value;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float radius = 12 * getResources().getDisplayMetrics().density;
            if (jacket) {
                // The jacket uses a diagonal dark gradient; paper uses a vertical light gradient.
                paint.setShader(new LinearGradient(0, 0, w, h, 0xFF4A3268, 0xFF2A1B3D, Shader.TileMode.CLAMP));
            } else {
                paint.setShader(new LinearGradient(0, 0, 0, h, 0xFFFFF8EC, 0xFFF3E6C8, Shader.TileMode.CLAMP));
            }
            canvas.drawRoundRect(0, 0, w, h, radius, radius, paint);
            paint.setShader(null);

            if (showTitle) {
                textPaint.setColor(jacket ? 0xFFF3E6C4 : 0xFF8A7048);
                textPaint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
                canvas.drawText("答案之书", w / 2f, 36 * getResources().getDisplayMetrics().density, textPaint);
            }
            // An empty content string draws only the page and its optional title.
            if (content.length() == 0) return;
            textPaint.setColor(jacket ? 0xFFFFF8E7 : 0xFF3A2A22);
            textPaint.setTextSize(26 * getResources().getDisplayMetrics().scaledDensity);
            float maxWidth = w * 0.80f;
            // Starts at 26 sp and shrinks 1 sp per step until the text fits 80% of the page width.
            // It stops at about 14 sp, so very long text may still overflow.
            while (textPaint.measureText(content) > maxWidth && textPaint.getTextSize() > 14 * getResources().getDisplayMetrics().scaledDensity) {
                textPaint.setTextSize(textPaint.getTextSize() - getResources().getDisplayMetrics().scaledDensity);
            }
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs
            // vertically on h/2.
            float y = h / 2f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(content, w / 2f, y, textPaint);
        }
    }
}
