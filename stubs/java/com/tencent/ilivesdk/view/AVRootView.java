/*
 * Stand-in for Tencent iLive SDK's AVRootView: the one view for the whole room; shows video while
 * any member of the local user's room sends camera video (local, in-process).
 */
package com.tencent.ilivesdk.view;

import android.content.Context;
import android.util.AttributeSet;

public class AVRootView extends BaseVideoView {

    public AVRootView(Context context) {
        super(context);
    }

    public AVRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
