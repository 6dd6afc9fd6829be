/*
 * Stand-in for Tencent iLive SDK's ILiveServerInfo: a server the speed test probes, here the
 * loopback echo socket ILiveSpeedTestManager opens (local, in-process).
 */
package com.tencent.ilivesdk.tools.speedtest;

public class ILiveServerInfo {

    public final String ip;
    public final int port;

    public ILiveServerInfo(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
}
