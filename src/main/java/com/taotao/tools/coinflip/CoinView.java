/*
 * Draws a coin as a shaded circle whose colours, rim and centre label depend on which face is up,
 * and animates flips with ValueAnimator. flip picks a final angle that lands on the requested
 * face. Its update listener drives three shared values, flipScaleX, animShowHeads and the vertical
 * translation, which onDraw reads on each frame. The resting face lives in heads and changes only
 * when a flip ends normally; a cancel, including the one in onDetachedFromWindow, keeps the old
 * face and skips the listener. Callers should check isFlipping, since flip returns silently while
 * busy.
 */
package com.taotao.tools.coinflip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * 硬币视图：正/反用同一个圆的不同配色绘制，不靠图片资源。
 *
 * 动效要点：
 * - 翻转过程中按累计角度每 180° 切换一次显示的正反面；
 * - flipScaleX 用 |cos| 让硬币绕竖轴”立起来然后放平”；
 * - 翻转过程中叠加一个向上跳起的抛物线轨迹；结束态强制复位位移；
 * - 每次翻转 7-11 个半圈（每个半圈 180°），总时长 1.4s-1.8s。
 */
public class CoinView extends View {

    public interface FlipListener {
        void onFlipEnd(boolean heads);
    }

    private final Paint coinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Face resting up between flips; it is committed only in onAnimationEnd.
     */
    private boolean heads = true;
    private boolean flipping;
    /**
     * Face to draw during a flip, recomputed on each frame; onDraw ignores it unless flipping is
     * true.
     */
    private boolean animShowHeads = true;
    /**
     * Horizontal scale about the centre, 1 when the coin lies flat and floored at 0.08 during
     * flips.
     */
    private float flipScaleX = 1f;
    private ValueAnimator animator;

    public CoinView(Context context) {
        super(context);
        init();
    }

    public CoinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CoinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(dp(5));
        rimPaint.setColor(0xFFB8860B);

        textPaint.setColor(0xFF6B4E16);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));

        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(dp(3));
        highlightPaint.setColor(0x66FFFFFF);
    }

    public boolean isFlipping() {
        return flipping;
    }

    /**
     * 翻硬币到目标结果。约 1.4-1.8s 后回调。
     * @param resultHeads true=正面，false=反面
     * @param listener 动画结束回调
     */
    public void flip(boolean resultHeads, FlipListener listener) {
        // A call made while busy is dropped without invoking its listener, so that caller never
        // gets a callback.
        if (flipping) return;
        flipping = true;

        if (animator != null) animator.cancel();

        // spins is 7 to 10 half turns. For example, with heads true and spins 7 the landing face
        // would be tails, so asking for heads adds 180° and gives 1440°, which is 8 half turns.
        int spins = (int) (Math.random() * 4) + 7;
        float endAngle = spins * 180f;
        // 确保 endAngle 的正反面与 resultHeads 对应
        boolean angleIsHeads = (spins % 2 == 0) == heads;
        if (resultHeads != angleIsHeads) {
            endAngle += 180f;
        }

        // Each flip gets a random length from 1400 to 1799 ms.
        final int duration = 1400 + (int) (Math.random() * 400);

        animator = ValueAnimator.ofFloat(0f, endAngle);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator(1.4f));
        animator.addUpdateListener(anim -> {
            float angle = (float) anim.getAnimatedValue();

            // scaleX 用 |cos| 实现”立起来放平”，加最小值避免边缘消失太突兀
            float sx = Math.abs((float) Math.cos((float) Math.toRadians(angle)));
            // At 90° the cosine is 0 and the coin would vanish; the floor keeps an 8% sliver
            // visible.
            flipScaleX = Math.max(0.08f, sx);

            // 根据当前累计角度奇偶性决定当前显示正面还是反面
            boolean evenHalfTurns = (int) Math.floor(angle / 180f) % 2 == 0;
            // An angle of 200° gives floor 1, which is odd, so the opposite face shows. The swap
            // falls at each 180° step, where the scale is near its narrowest.
            animShowHeads = evenHalfTurns ? heads : !heads;

            // 整个过程叠加一个跳起抛物线，sin(progress*PI) 峰值在中点
            float progress = anim.getAnimatedFraction();
            // Progress 0.5 gives the full 28 dp rise (negative means up); progress 0 and 1 give no
            // offset.
            float lift = (float) (-Math.sin(progress * Math.PI) * dp(28));
            setTranslationY(lift);

            invalidate();
        });

        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationEnd(Animator animation) {
                // cancel() calls this right after onAnimationCancel; a cancelled flip neither
                // commits resultHeads nor calls the listener.
                if (cancelled) return;
                heads = resultHeads;
                animShowHeads = resultHeads;
                flipScaleX = 1f;
                setTranslationY(0f);
                flipping = false;
                invalidate();
                if (listener != null) listener.onFlipEnd(resultHeads);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // This only resets the visuals; the face shown at start stays up.
                cancelled = true;
                animShowHeads = heads;
                flipping = false;
                flipScaleX = 1f;
                setTranslationY(0f);
            }
        });
        // 初始时显示当前朝上的一面
        animShowHeads = heads;
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Leaves an 8 dp margin: in a 200 by 200 px view at density 2, r = 100 − 16 = 84 px. A
        // view too small for a positive radius draws nothing.
        float r = Math.min(cx, cy) - dp(8);
        if (r <= 0) return;

        // The flip scale is applied between save and restoreToCount so it does not carry over to
        // later drawing.
        int save = canvas.save();

        // 绕竖轴缩放；翻转中由动画决定显示哪一面，否则取静态的 heads
        canvas.scale(flipScaleX, 1f, cx, cy);

        boolean showHeads = flipping ? animShowHeads : heads;

        // 主体径向渐变：正面暖金，反面冷灰
        int hot = showHeads ? 0xFFFFD54F : 0xFFE0E0E0;
        int cold = showHeads ? 0xFFFFA000 : 0xFF9E9E9E;
        // A new gradient is built each frame because its centre and radius follow the current
        // size.
        RadialGradient shader = new RadialGradient(
                cx - r * 0.25f, cy - r * 0.3f, r * 1.2f,
                hot, cold, Shader.TileMode.CLAMP);
        coinPaint.setShader(shader);
        canvas.drawCircle(cx, cy, r, coinPaint);
        coinPaint.setShader(null);

        // 硬币边缘（正反面颜色区分明显）
        rimPaint.setColor(showHeads ? 0xFFB8860B : 0xFF757575);
        // Two rings sit 2 dp and 10 dp inside the edge, both drawn with the 5 dp stroke.
        canvas.drawCircle(cx, cy, r - dp(2), rimPaint);
        canvas.drawCircle(cx, cy, r - dp(10), rimPaint);

        // 左上光泽切面
        LinearGradient gloss = new LinearGradient(
                cx - r, cy - r, cx + r, cy + r,
                0x55FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
        highlightPaint.setShader(gloss);
        canvas.drawCircle(cx, cy, r - dp(4), highlightPaint);
        highlightPaint.setShader(null);

        // 文字：正面深棕，反面深灰
        textPaint.setTextSize(r * 0.55f);
        textPaint.setColor(showHeads ? 0xFF6B4E16 : 0xFF424242);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Subtracting the mean of ascent (negative) and descent centres the glyph vertically on
        // cy.
        float baseline = cy - (fm.ascent + fm.descent) / 2f;
        String label = showHeads ? "\u6b63" : "\u53cd";
        canvas.drawText(label, cx, baseline, textPaint);

        canvas.restoreToCount(save);
    }

    /**
     * Converts dp to pixels with the screen density, so 5 dp is 10 px at density 2.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here takes the cancel path, so the listener is not called for a flip cut off
        // by detachment.
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }
}
