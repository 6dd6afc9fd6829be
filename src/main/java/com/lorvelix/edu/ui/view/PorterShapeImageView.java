package com.lorvelix.edu.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * @method name: 形状遮罩ImageView
 * Draws the image as usual, then keeps only the part inside an oval that fills the padded
 * content area (a circle when the view is square), using a Porter-Duff DST_IN mask.
 */
public class PorterShapeImageView extends AppCompatImageView {

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mShapeBounds = new RectF();

    public PorterShapeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        mShapeBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.drawOval(mShapeBounds, mMaskPaint);
        canvas.restoreToCount(saveCount);
    }
}
