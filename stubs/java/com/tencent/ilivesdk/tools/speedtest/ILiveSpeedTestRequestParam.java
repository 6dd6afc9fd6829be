/*
 * Stand-in for Tencent iLive SDK's ILiveSpeedTestRequestParam (local, in-process).
 */
package com.tencent.ilivesdk.tools.speedtest;

public class ILiveSpeedTestRequestParam {

    public int roomId;
    /**
     * 1: a video call, probed with video-sized packets; otherwise audio-sized ones.
     */
    public int callType;
}
