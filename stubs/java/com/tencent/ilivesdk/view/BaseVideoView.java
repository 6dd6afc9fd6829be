/*
 * Stand-in for Tencent iLive SDK's BaseVideoView: instead of decoded frames it draws one solid
 * colour, COLOR_VIDEO while it shows a member's video and COLOR_NO_VIDEO otherwise or while
 * rendering is paused (local, in-process).
 */
package com.tencent.ilivesdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tencent.ilivesdk.ILiveStubServer;

public class BaseVideoView extends FrameLayout {

    public static final int COLOR_VIDEO = 0xFF2E7D32;
    public static final int COLOR_NO_VIDEO = 0xFF000000;

    public enum BaseRenderMode {
        SCALE_TO_FIT,
        SCALE_TO_FILL
    }

    private boolean video;

    public BaseVideoView(Context context) {
        this(context, null);
    }

    public BaseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        showVideo(false);
    }

    public void showVideo(boolean on) {
        video = on;
        setBackgroundColor(on && !ILiveStubServer.isRenderPaused() ? COLOR_VIDEO : COLOR_NO_VIDEO);
    }

    public boolean isShowingVideo() {
        return video;
    }
}
