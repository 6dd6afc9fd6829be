/*
 * Data holder that Gson turns into the live-state report JSON; the SerializedName values fix the
 * snake_case keys, so renaming a Java field leaves the payload unchanged, while editing an
 * annotation changes it.
 */
package com.lorvelix.edu.models;

import com.google.gson.annotations.SerializedName;

public class LiveStateInfo {

    @SerializedName("time")
    public String time;

    @SerializedName("basic_info")
    public BasicInfo basicInfo;

    @SerializedName("network")
    public NetWorkInfo netWorkInfo;

    /**
     * Serialized under "basic_info"; the CPU rates and SDK version are copied straight from the
     * quality stats.
     */
    public static class BasicInfo {

        @SerializedName("cpu_rate_sys")
        public int cpuRateSys;

        @SerializedName("cpu_rate_app")
        public int cpuRateApp;

        @SerializedName("sdk_version")
        public String sdkVersion;

    }

    /**
     * Serialized under "network"; values are copied unchanged from AVQualityStats, so their units
     * follow the SDK as the field notes describe.
     */
    public static class NetWorkInfo {

        @SerializedName("kbps_send")
        public int KBPSSend;//发送码率 kbps

        @SerializedName("kbps_recv")
        public int KBPSRecv;//接收码率 kbps

        @SerializedName("loss_rate_send")
        public int lossRateSend;//发送丢包百分比

        @SerializedName("loss_rate_recv")
        public int lossRateRecv;//接收丢包百分比

        @SerializedName("rtt")
        public int rtt;//RTT时延 ms

        @SerializedName("packet_send")
        public int packetSend;//上行发送包数

        @SerializedName("udt_enable")
        public int udtEnable;//0非UDT  1UDT

        @SerializedName("loss_rate_send_udt")
        public int lossRateSendUdt;//udt发送端检测到的丢包双倍 百分比

        @SerializedName("loss_rate_recv_udt")
        public int lossRateRecvUdt;//udt接收端检测到的丢包双倍 百分比

        @SerializedName("interface_ip")
        public String interfaceIp;//当前连接的服务器ip

        @SerializedName("interface_port")
        public int interfacePort;

        @SerializedName("client_ip")
        public String clientIp;//MCU/APPSVR看到的用户终端ip
    }
}
