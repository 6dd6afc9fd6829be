/*
 * Stand-in for Tencent iLive SDK's ILiveRootView: shows one member's camera video, the member it
 * is told to render or, once registered with ILiveRoomManager.initRootViewArr, the next member
 * whose video starts while it is free; its VideoListener hears when that video starts and stops
 * (local, in-process).
 */
package com.tencent.ilivesdk.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.tencent.ilivesdk.ILiveStubServer;

public class ILiveRootView extends BaseVideoView {

    // every member's camera sends frames of this size in the stand-in
    private static final int FRAME_WIDTH = 640, FRAME_HEIGHT = 480;
    private static final int SRC_CAMERA = 1;

    private String identifier = "";
    private int srcType = SRC_CAMERA;
    private boolean auto;
    private VideoListener videoListener;
    private BaseRenderMode diffDirectionRenderMode = BaseRenderMode.SCALE_TO_FILL;
    private BaseRenderMode sameDirectionRenderMode = BaseRenderMode.SCALE_TO_FILL;
    private boolean autoOrientation;

    public ILiveRootView(Context context) {
        super(context);
    }

    public ILiveRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows identifier's video here, now if it is on, else as soon as it starts.
     */
    public boolean render(final String id, int srcType) {
        if (id == null) return false;
        if (id.equals(identifier) && isShowingVideo()) return true;
        identifier = id;
        this.srcType = srcType;
        auto = false;
        showVideo(false);
        if (ILiveStubServer.cameraOn(id)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (id.equals(identifier)) video(id, true);
                }
            });
        }
        return true;
    }

    public void closeVideo() {
        identifier = "";
        auto = false;
        showVideo(false);
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void setDiffDirectionRenderMode(BaseRenderMode mode) {
        diffDirectionRenderMode = mode;
    }

    public void setSameDirectionRenderMode(BaseRenderMode mode) {
        sameDirectionRenderMode = mode;
    }

    public void setAutoOrientation(boolean auto) {
        autoOrientation = auto;
    }

    /**
     * Called by ILiveStubServer on the main looper: id's camera video started or stopped; a free
     * view takes the member, and lets it go again when its video stops.
     */
    public void video(String id, boolean on) {
        if (on) {
            if (isShowingVideo()) return;
            if (identifier.isEmpty()) {
                identifier = id;
                srcType = SRC_CAMERA;
                auto = true;
            }
            showVideo(true);
            if (videoListener != null) {
                videoListener.onHasVideo(id, srcType);
                videoListener.onFirstFrameRecved(FRAME_WIDTH, FRAME_HEIGHT, 0, id);
            }
        } else if (isShowingVideo()) {
            showVideo(false);
            if (videoListener != null) videoListener.onNoVideo(id, srcType);
            if (auto) closeVideo();
        }
    }
}
