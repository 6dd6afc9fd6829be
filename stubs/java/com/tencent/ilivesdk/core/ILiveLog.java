/*
 * Stand-in for Tencent iLive SDK's ILiveLog: the level of the stand-in's login/room log
 * (local, in-process).
 */
package com.tencent.ilivesdk.core;

public class ILiveLog {

    public enum TILVBLogLevel {
        OFF,
        ERROR,
        WARN,
        INFO,
        DEBUG
    }

    private static volatile TILVBLogLevel level = TILVBLogLevel.INFO;

    public static void setLogLevel(TILVBLogLevel logLevel) {
        level = logLevel;
    }

    public static TILVBLogLevel getLogLevel() {
        return level;
    }
}
