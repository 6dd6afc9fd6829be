/*
 * Stand-in for Tencent iLive SDK's ILiveSpeedTestResult: the measured figures of one server
 * (local, in-process).
 */
package com.tencent.ilivesdk.tools.speedtest;

public class ILiveSpeedTestResult {

    private final int avgRtt;

    public ILiveSpeedTestResult(int avgRtt) {
        this.avgRtt = avgRtt;
    }

    /**
     * Average round trip in ms of the probes that came back, -1 if none did.
     */
    public int getAvgRtt() {
        return avgRtt;
    }
}
