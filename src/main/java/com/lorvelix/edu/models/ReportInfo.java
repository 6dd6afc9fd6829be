/*
 * Payload for network error reports; with no SerializedName annotations, Gson uses the Java field
 * names, such as devInfo and netInfo, as JSON keys.
 */
package com.lorvelix.edu.models;

public class ReportInfo {

    public DeviceInfo devInfo;
    public NetStatusInfo netInfo;

    /**
     * Both parts are created here so callers can assign their fields directly.
     */
    public ReportInfo() {
        devInfo = new DeviceInfo();
        netInfo = new NetStatusInfo();
    }

    public class DeviceInfo {
        //机型
        public String model;
        //cpu占用率
        public String cpuUsed;
        //磁盘空余
        public String diskSurplus;
        //版本
        public String version;
    }

    public class NetStatusInfo {
        public String reqHeaders;
        public String rspHeaders;
        public String exception;
    }
}
