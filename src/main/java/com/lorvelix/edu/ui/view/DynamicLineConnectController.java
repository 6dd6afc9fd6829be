/*
 * Builds one video tile for a co-host: an inflated layout holding a nickname, a frame image and an
 * ILiveRootView placed inside its video container. Callers size the tile with setLiveRect, fill in
 * the nickname and frame image, hook a VideoListener onto the root view and add getChild to their
 * own layout. onDestroy detaches the root view and drops the references, after which
 * getLiveRootView and getChild return null.
 */
package com.lorvelix.edu.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorvelix.edu.R;
import com.lorvelix.utils.ContextUtils;
import com.tencent.ilivesdk.view.BaseVideoView;
import com.tencent.ilivesdk.view.ILiveRootView;
import com.tencent.ilivesdk.view.VideoListener;

/**
 * @method name: 连麦View
 */
public class DynamicLineConnectController {

    private TextView nick;
    private FrameLayout frameLayout;
    private ILiveRootView liveRootView;
    private ImageView ivFrame;
    private View child;
    private int rect;

    public DynamicLineConnectController(Context context) {
        child = LayoutInflater.from(context).inflate(R.layout.view_connect_line, null);
        frameLayout = child.findViewById(R.id.layout_live);
        // The video view is built with the context from ContextUtils, while the layout above is
        // inflated with the context passed in.
        liveRootView = new ILiveRootView(ContextUtils.getContext());
        nick = child.findViewById(R.id.tv_nick);
        ivFrame = child.findViewById(R.id.iv_frame_live);
        // Streams whose orientation matches the screen and those whose orientation differs both
        // use SCALE_TO_FIT, and the view follows orientation changes itself.
        liveRootView.setDiffDirectionRenderMode(BaseVideoView.BaseRenderMode.SCALE_TO_FIT);
        liveRootView.setSameDirectionRenderMode(BaseVideoView.BaseRenderMode.SCALE_TO_FIT);
        liveRootView.setAutoOrientation(true);
        frameLayout.addView(liveRootView);
    }

    public void setVideoListener(VideoListener videoListener) {
        liveRootView.setVideoListener(videoListener);
    }

    public void setNick(String name) {
        nick.setText(name);
    }

    public void setConnectFrame(String url) {
        // A null or empty URL clears the image; when a tile size is known the image is requested
        // at rect by rect pixels, otherwise at Glide's default size.
        if (TextUtils.isEmpty(url))
            ivFrame.setImageDrawable(null);
        else if (rect > 0)
            Glide.with(ContextUtils.getContext()).load(url).apply(RequestOptions.overrideOf(rect, rect)).into(ivFrame);
        else
            Glide.with(ContextUtils.getContext()).load(url).into(ivFrame);
    }

    public ILiveRootView getLiveRootView() {
        return liveRootView;
    }

    public View getChild() {
        return child;
    }

    public ImageView getIvFrame() {
        return ivFrame;
    }

    /**
     * Stores the side length for later frame loads and writes it into the video container's
     * existing layout params as both width and height, so 340 gives a 340 by 340 container.
     */
    public void setLiveRect(int rect) {
        this.rect = rect;
        frameLayout.getLayoutParams().width = rect;
        frameLayout.getLayoutParams().height = rect;
    }

    public void onDestroy() {
        liveRootView.setVideoListener(null);
        frameLayout.removeView(liveRootView);
        liveRootView = null;
        child = null;
    }
}
