package com.lorvelix.edu.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * @method name: 列表分割线
 * A 1 dp line under every row of a vertical list, inset by margin pixels on the left and right
 * (0 runs it across the whole row).
 */
public class CustomDivider extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();
    private final int mLineHeight;
    private final int mMargin;

    public CustomDivider(Context context, int margin) {
        mMargin = margin;
        mLineHeight = Math.max(1, (int) context.getResources().getDisplayMetrics().density);
        mPaint.setColor(0xFFE5E5E5);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, mLineHeight);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + mMargin;
        int right = parent.getWidth() - parent.getPaddingRight() - mMargin;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            c.drawRect(left, top, right, top + mLineHeight, mPaint);
        }
    }
}
