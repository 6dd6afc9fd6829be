/*
 * Shows a live video stream enlarged inside a dimmed full-size overlay on a root view. createView
 * must run first and builds the overlay once: a dimmed frame holding a padded, bordered container
 * that wraps the render view. buildData stores the stream id that show hands to the render view.
 * show and hide attach or detach the overlay while starting or closing the video, and both check
 * root.indexOfChild, so repeated calls do nothing. release detaches the container and clears the
 * view references.
 */
package com.lorvelix.edu.ui.controller;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorvelix.edu.R;
import com.lorvelix.utils.SystemTool;
import com.tencent.ilivesdk.view.BaseVideoView;
import com.tencent.ilivesdk.view.ILiveRootView;

public class LiveMagnifyController implements IReviewVideo<String> {

    private ViewGroup root;
    private ViewGroup main;
    private ILiveRootView liveRootView;
    private ViewGroup container;
    private String teacherJid;
    private boolean isShow;

    @Override
    public void createView(ViewGroup root) {
        this.root = root;

        main = new FrameLayout(root.getContext());
        main.setBackgroundColor(root.getResources().getColor(R.color.color_alpha_80_000000));

        liveRootView = new ILiveRootView(root.getContext());
        liveRootView.setDiffDirectionRenderMode(BaseVideoView.BaseRenderMode.SCALE_TO_FIT);
        liveRootView.setSameDirectionRenderMode(BaseVideoView.BaseRenderMode.SCALE_TO_FIT);

        container = new FrameLayout(root.getContext());
        container.setBackgroundResource(R.drawable.icon_connect_bg);

        int padding = SystemTool.dip2px(root.getContext(), 2);
        container.setPaddingRelative(padding, padding, padding, padding);
        container.addView(liveRootView);

        liveRootView.setAutoOrientation(true);

        // Example: a 1920 px screen height at a density of 3 loses 150 px for the 50 dp margin,
        // leaving 1770 px, so the width is 4 * 1770 / 3 = 2360 px.
        int height = SystemTool.getScreenHeight(root.getContext());
        height -= SystemTool.dip2px(root.getContext(), 50);
        // 4:3 frame fitted to the available screen height
        int width = (int) (4 * (double) height / 3.0);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER;

        main.addView(container, layoutParams);
    }

    @Override
    public LiveMagnifyController buildData(String data) {
        // The id is read only by show, so this must be called before show for the right stream to
        // render.
        this.teacherJid = data;
        return this;
    }

    public ILiveRootView getLiveRootView() {
        return liveRootView;
    }

    @Override
    public void show() {
        isShow = true;
        if (root.indexOfChild(main) == -1) {
            // Rendering starts only when the overlay is not yet attached, so a repeated show does
            // not restart the stream.
            liveRootView.render(teacherJid, 1);
            // MATCH_PARENT width and height, so the dimmed background covers the whole root.
            root.addView(main, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void hide() {
        isShow = false;
        if (root.indexOfChild(main) != -1) {
            // The video is closed before the overlay leaves the root; only a later show renders it
            // again.
            liveRootView.closeVideo();
            root.removeView(main);
        }
    }

    @Override
    public void release() {
        isShow = false;
        main.removeView(container);
        liveRootView = null;
        main = null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public boolean isShow() {
        return isShow;
    }
}
