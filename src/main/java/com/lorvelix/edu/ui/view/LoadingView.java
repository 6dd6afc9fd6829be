package com.lorvelix.edu.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvelix.edu.utils.AnimationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @method name: 加载中遮罩
 * Covers its parent, swallows touches, and plays the 90-frame loading animation with an optional
 * tips line under it. Hiding stops the animation, showing again restarts it.
 */
public class LoadingView extends FrameLayout {

    private FrameImageView ivLoading;
    private TextView tvTips;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Used when added from code; a layout replaces these params with its own.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setClickable(true);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);

        ivLoading = new FrameImageView(context);
        List<FrameImageView.FrameHolder> frames = new ArrayList<>();
        for (int resId : AnimationUtil.LOADING_ANIM_ARR) {
            frames.add(new FrameImageView.FrameHolder(resId));
        }
        ivLoading.setFrames(frames);
        box.addView(ivLoading, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        tvTips = new TextView(context);
        tvTips.setTextColor(Color.WHITE);
        tvTips.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvTips.setGravity(Gravity.CENTER);
        tvTips.setVisibility(GONE);
        box.addView(tvTips, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Clears the tips and plays the animation again from its first frame.
     */
    public void reset() {
        setTips(null);
        ivLoading.startPlayFrames();
    }

    /**
     * An empty or null text hides the tips line.
     */
    public void setTips(String tips) {
        tvTips.setText(tips);
        tvTips.setVisibility(TextUtils.isEmpty(tips) ? GONE : VISIBLE);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // FrameImageView stops on hide and restarts from frame 0 on show.
        ivLoading.setVisibility(visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The frame view stops itself when detached, so playback restarts on every attach.
        if (getVisibility() == VISIBLE) {
            ivLoading.startPlayFrames();
        }
    }
}
