/*
 * A ValueAnimator lowers mSweepAngle from 360 to 0 at a steady rate. Each update stores the angle
 * and redraws the view, and onDraw turns the angle into an arc. stopCountDown and clearCanvas set
 * the angle to 0, which onDraw treats as nothing to draw.
 */
package com.lorvelix.edu.ui.view;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * @method name: 圆形倒计时
 * A ring that starts full at 12 o'clock and shrinks clockwise to nothing over the count-down time.
 */
public class CircleProcessView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mSweepAngle;
    private ValueAnimator mAnimator;

    public CircleProcessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 4 dp: on a screen of density 3 that is 12 px.
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        mPaint.setColor(0xFFFFB400);
    }

    /**
     * seconds is the recognition time; the listener hears the end, also when stopCountDown cuts it
     * short. A count-down already running is dropped without telling its listener.
     */
    public void startCountDown(int seconds, AnimatorListenerAdapter listener) {
        // cancel() calls onAnimationCancel and onAnimationEnd on the listeners still attached, so
        // they are removed first.
        if (mAnimator != null) {
            mAnimator.removeAllListeners();
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(360f, 0f);
        // Long arithmetic, so a count of 5 seconds gives a duration of 5000 ms.
        mAnimator.setDuration(seconds * 1000L);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mSweepAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(listener);
        mAnimator.start();
    }

    public void stopCountDown() {
        if (mAnimator != null) {
            // The field is cleared before cancel(), whose end callbacks run at once, so a listener
            // that starts a new count-down from there gets a fresh animator that this method
            // leaves alone.
            ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.cancel();
        }
        clearCanvas();
    }

    public void clearCanvas() {
        mSweepAngle = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A sweep of 0, after the end or a stop, skips drawing altogether.
        if (mSweepAngle <= 0) {
            return;
        }
        float half = mPaint.getStrokeWidth() / 2;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Half the stroke is taken off so the stroke stays inside the content box: 100 x 80 px of
        // content with a 12 px stroke gives a radius of 40 - 6 = 34.
        float radius = Math.min(width, height) / 2 - half;
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Canvas angles start at 3 o'clock and grow clockwise, so -90 is the top.
        canvas.drawArc(mOval, -90, mSweepAngle, false, mPaint);
    }
}
