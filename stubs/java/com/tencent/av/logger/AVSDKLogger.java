/*
 * Stand-in for Tencent AV SDK's AVSDKLogger: switches the stand-in's AV log (local, in-process).
 */
package com.tencent.av.logger;

public class AVSDKLogger {

    private static volatile boolean printLog = true;

    public static void setIsEnablePrintLog(boolean enable) {
        printLog = enable;
    }

    public static boolean isEnablePrintLog() {
        return printLog;
    }
}
