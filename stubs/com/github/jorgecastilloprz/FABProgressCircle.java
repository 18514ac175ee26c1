// Stand-in for com.github.jorgecastilloprz:fabprogresscircle (that version has no setArcColor).
package com.github.jorgecastilloprz;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * Wraps a single floating action button; {@link #show()} draws a rotating arc around it until
 * {@link #hide()}.
 */
public class FABProgressCircle extends FrameLayout {

    private static final float ARC_WIDTH_DP = 4f;
    private static final float ARC_SWEEP = 100f;
    private static final long TURN_MILLIS = 1000L;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final ValueAnimator rotation = ValueAnimator.ofFloat(0f, 360f);
    private boolean showing;

    public FABProgressCircle(Context context) {
        this(context, null);
    }

    public FABProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        // This stub fixes the arc at 4dp wide and white and ignores the layout's attributes,
        // unlike the library, which reads arcWidth and arcColor from the view's XML.
        arcPaint.setStrokeWidth(ARC_WIDTH_DP * getResources().getDisplayMetrics().density);
        arcPaint.setColor(Color.WHITE);
        rotation.setDuration(TURN_MILLIS);
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.addUpdateListener(animation -> invalidate());
    }

    public void show() {
        showing = true;
        if (!rotation.isStarted()) {
            rotation.start();
        }
        invalidate();
    }

    public void hide() {
        showing = false;
        rotation.cancel();
        invalidate();
    }

    public void setArcColor(int color) {
        arcPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!showing || getChildCount() == 0) {
            return;
        }
        View child = getChildAt(0);
        float half = arcPaint.getStrokeWidth() / 2f;
        float cx = (child.getLeft() + child.getRight()) / 2f;
        float cy = (child.getTop() + child.getBottom()) / 2f;
        // Just outside the child, but kept inside this view so the arc is not clipped.
        float radius = Math.max(child.getWidth(), child.getHeight()) / 2f + half;
        radius = Math.min(radius, Math.min(getWidth(), getHeight()) / 2f - half);
        if (radius <= 0) {
            return;
        }
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        Object angle = rotation.getAnimatedValue();
        float start = angle instanceof Float ? (Float) angle : 0f;
        canvas.drawArc(arcBounds, start - 90f, ARC_SWEEP, false, arcPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        rotation.cancel();
        super.onDetachedFromWindow();
    }
}
