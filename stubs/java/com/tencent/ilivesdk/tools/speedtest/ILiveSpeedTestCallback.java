/*
 * Stand-in for Tencent iLive SDK's ILiveSpeedTestCallback: called on the main looper
 * (local, in-process).
 */
package com.tencent.ilivesdk.tools.speedtest;

import java.util.List;

public interface ILiveSpeedTestCallback {

    void onStart(List<ILiveServerInfo> serverInfos);

    /**
     * result: the probe's round trip in ms, -1 if it was lost.
     */
    void onProgress(ILiveServerInfo server, int progress, int result);

    void onFinish(List<ILiveSpeedTestResult> results);

    void onError(int error, String errorDetail);
}
