/*
 * Stand-in for Tencent AV SDK's AVVideoCtrl: holds the local video pre-process callback; the
 * stand-in captures no frames, so it is never called (local, in-process).
 */
package com.tencent.av.sdk;

public class AVVideoCtrl {

    public interface LocalVideoPreProcessCallback {
    }

    private LocalVideoPreProcessCallback preProcessCallback;

    public boolean setLocalVideoPreProcessCallback(LocalVideoPreProcessCallback callback) {
        preProcessCallback = callback;
        return true;
    }
}
