/*
 * Stand-in for Tencent iLive SDK's VideoListener: a member's video starts or stops in an
 * ILiveRootView (local, in-process).
 */
package com.tencent.ilivesdk.view;

public interface VideoListener {

    void onFirstFrameRecved(int width, int height, int angle, String identifier);

    void onHasVideo(String identifier, int srcType);

    void onNoVideo(String identifier, int srcType);
}
