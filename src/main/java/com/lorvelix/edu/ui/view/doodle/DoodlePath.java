/*
 * Holds one stroke as an Android Path built from quadratic curves, plus its pixel width and color.
 * Live drawing feeds raw touch events to touchMove, while replay feeds consecutive point pairs to
 * playDrawMove. Both bend the path through the midpoints between points, and draw renders it with
 * a rounded stroke.
 */
package com.lorvelix.edu.ui.view.doodle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

/**
 * 类描述: 记录用户绘制涂鸦线条核心类
 */
public class DoodlePath {
    private static final String TAG = "DoodlePath";
    private int mColor; //记录用户笔的颜色
    private int mSize; //记录笔的大小
    private Paint mPaint = new Paint();
    private Path mPath = new Path();
    /**
     * With a threshold of 0, the outer test in touchMove and playDrawMove passes for any real
     * distance, so every point adds a segment; the inner test holds only when the point did not
     * move.
     */
    private static final int CURVE_GENERATE_BASE_VALUE = 0;

    /**
     * Last raw point of the stroke, used by touchMove as the curve's control point.
     */
    private float mX;
    private float mY;

    public DoodlePath(float x, float y, int size, int color) {

        mColor = color;
        mSize = size;
        mX = x;
        mY = y;

        mPath.moveTo(mX, mY);
    }

    /**
     * Configures the shared Paint on each call, fully opaque, before drawing the path.
     */
    public void draw(Canvas canvas) {

        mPaint.setAntiAlias(true);// 设置画笔抗锯齿

        mPaint.setDither(true);

        setColor(0xFF, mColor, mPaint);

        mPaint.setStrokeWidth(mSize);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        if (canvas != null && mPath != null && mPaint != null) {
            canvas.drawPath(mPath, mPaint);
        }

    }

    public void draw(Canvas canvas, int alpha) {

        mPaint.setAntiAlias(true);// 设置画笔抗锯齿

        setColor(alpha, mColor, mPaint);

        mPaint.setDither(true);
        mPaint.setStrokeWidth(mSize);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        if (canvas != null && mPath != null && mPaint != null) {
            canvas.drawPath(mPath, mPaint);
        }

    }

    /**
     * The color's own alpha byte is discarded and replaced, e.g. 0x80FF0000 with alpha 0xFF is
     * drawn as opaque red.
     */
    private void setColor(int alpha, int color, Paint paint) {
        int red = (color & 0xFF0000) >> 16;
        int green = (color & 0x00FF00) >> 8;
        int blue = (color & 0x0000FF);
        paint.setColor(Color.argb(alpha, red, green, blue));
    }

    //ACTION_MOVE
    public void touchMove(MotionEvent event) {
        if (mPath == null) return;
        float x = event.getX();
        float y = event.getY();
        float startX = mX;
        float startY = mY;
        final float dx = Math.abs(x - startX);
        final float dy = Math.abs(y - startY);
        if (dx >= CURVE_GENERATE_BASE_VALUE || dy >= CURVE_GENERATE_BASE_VALUE) {
            // The curve uses the previous point as its control and ends at the midpoint, e.g. last
            // (0,0) and touch (10,20) give quadTo(0,0,5,10); the stored point then becomes
            // (10,20).
            float endX = (x + startX) / 2;
            float endY = (y + startY) / 2;

            if (dx <= CURVE_GENERATE_BASE_VALUE && dy <= CURVE_GENERATE_BASE_VALUE) {
                // A touch at the same spot gets a 0.5-pixel offset, so the segment has non-zero
                // length.
                endY += 0.5f;
            }
            // 通过路径的二次贝塞尔曲线，让绘画的曲线有弧度，更平滑
            mPath.quadTo(startX, startY, endX, endY);
            mX = x;
            mY = y;
        }

    }

    /**
     * Same midpoint rule as touchMove, but the start point is passed in rather than read from mX
     * and mY.
     */
    public void playDrawMove(float startX, float startY, float endX, float endY) {
        if (mPath == null) return;
        final float dx = Math.abs(endX - startX);
        final float dy = Math.abs(endY - startY);
        if (dx >= CURVE_GENERATE_BASE_VALUE || dy >= CURVE_GENERATE_BASE_VALUE) {
            float x = (endX + startX) / 2;
            float y = (endY + startY) / 2;

            if (dx <= CURVE_GENERATE_BASE_VALUE && dy <= CURVE_GENERATE_BASE_VALUE) {
                y += 0.5f;
            }
            mPath.quadTo(startX, startY, x, y);
            this.mX = endX;
            this.mY = endY;
        }
    }

}
