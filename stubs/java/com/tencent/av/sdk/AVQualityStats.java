/*
 * Stand-in for Tencent AV SDK's AVQualityStats: one sample of the local client's figures, filled by
 * ILiveStubServer.qualityStats (local, in-process). Rates are in hundredths of a percent; the
 * stand-in has no UDT link, so the Udt loss rates stay 0, and no socket, so port stays 0.
 */
package com.tencent.av.sdk;

public class AVQualityStats {

    public int dwRTT;
    public int dwKbpsSend;
    public int dwKbpsRecv;
    public int dwPktpsSend;
    public int wLossRateSend;
    public int wLossRateRecv;
    public int wLossRateSendUdt;
    public int wLossRateRecvUdt;
    public int wExeCpuRate;
    public int wSysCpuRate;
    public String sdkVersion;
    public String clientIp;
    public String interfaceIp;
    public int port;
}
