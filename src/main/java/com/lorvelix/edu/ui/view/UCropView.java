/*
 * Frame hosting a uCrop gesture crop image view from its layout, padded so that a centered square
 * of fixed size sits in the middle of the screen. Every touch event is forwarded to the hosting
 * activity before normal dispatch. getCropImageView exposes the inner view to callers.
 */
package com.lorvelix.edu.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.lorvelix.edu.R;
import com.lorvelix.edu.ui.activity.LoginHeadImgActivity;
import com.lorvelix.utils.SystemTool;
import com.yalantis.ucrop.view.GestureCropImageView;

public class UCropView extends FrameLayout {
    Context mcontext;
    private final GestureCropImageView mGestureCropImageView;

    public UCropView(Context context, AttributeSet attrs) {
        // Delegates to the three-argument constructor, which already sets mcontext.
        this(context, attrs, 0);
        mcontext = context;
    }

    public UCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mcontext = context;
        LayoutInflater.from(context).inflate(R.layout.ucrop_view, this, true);
        mGestureCropImageView = (GestureCropImageView) findViewById(R.id.image_view_crop);

        // pad the image so the crop area is a centered square of d_197
        int width = SystemTool.getScreenWidth(mcontext);
        int height = SystemTool.getScreenHeight(mcontext);
        int size = mcontext.getResources().getDimensionPixelSize(R.dimen.d_197);
        // Example: a screen 1080 wide and a size of 600 give 240 pixels on each side. Screen size
        // rather than view size is used, so the square is centered only when the view fills the
        // screen.
        int horizonPadding = (width - size) / 2;
        int verticalPadding = (height - size) / 2;

        mGestureCropImageView.setPadding(horizonPadding,verticalPadding,horizonPadding,verticalPadding);


    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ((LoginHeadImgActivity)mcontext).onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @NonNull
    public GestureCropImageView getCropImageView() {
        return mGestureCropImageView;
    }


    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

}
