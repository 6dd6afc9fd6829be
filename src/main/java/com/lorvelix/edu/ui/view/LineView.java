/*
 * Draws a divider line through the centre of the view: vertical when the orientation attribute is
 * 0, horizontal when it is 1.
 */
package com.lorvelix.edu.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.lorvelix.edu.R;
import com.lorvelix.utils.SystemTool;

/**
 * @method name: 分割线
 */
public class LineView extends View {
    private int mLineColor;
    private Paint mPaint;
    private int mOrientation;//0 竖线，1 横线

    public LineView(Context context) {
        super(context);
        mPaint = new Paint();
    }

    public LineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint();
    }

    /**
     * Only this constructor reads the XML attributes, with blue as the default colour, 0 as the
     * default orientation and a 1 dp stroke; the other constructors keep orientation 0 and the
     * Paint's default colour and stroke.
     */
    public LineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.linView);
        mLineColor = a.getColor(R.styleable.linView_lineColor, Color.BLUE);
        mOrientation = a.getInt(R.styleable.linView_lineOrientation, 0);
        mPaint.setColor(mLineColor);
        mPaint.setStrokeWidth(SystemTool.dip2px(context, 1));
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Orientation values other than 0 and 1 draw nothing.
        if (mOrientation == 0) {
            // Vertical line at half the width, at x = 10 for a 20 px wide view, running from top
            // to bottom.
            canvas.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight(), mPaint);
        }
        if (mOrientation == 1) {
            canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, mPaint);
        }

    }
}
