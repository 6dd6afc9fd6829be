package com.lorvelix.edu.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * @method name: 形状遮罩ImageView
 * Draws the image as usual, then keeps only the part inside an oval that fills the padded
 * content area (a circle when the view is square): everything outside the oval is cleared with a
 * Porter-Duff DST_OUT mask.
 */
public class PorterShapeImageView extends AppCompatImageView {

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mShapeBounds = new RectF();
    private final Path mMaskPath = new Path();

    public PorterShapeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mMaskPath.setFillType(Path.FillType.INVERSE_WINDING);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        mShapeBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // An inverse fill covers the whole layer except the oval, so only the oval keeps its pixels.
        mMaskPath.reset();
        mMaskPath.addOval(mShapeBounds, Path.Direction.CW);
        canvas.drawPath(mMaskPath, mMaskPaint);
        canvas.restoreToCount(saveCount);
    }
}
