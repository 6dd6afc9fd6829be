/*
 * Stand-in for Tencent IM's TIMManager: hands its listeners to ILiveStubServer and switches the
 * stand-in's IM log (local, in-process).
 */
package com.tencent;

import com.tencent.ilivesdk.ILiveStubServer;

public class TIMManager {

    private static final TIMManager INSTANCE = new TIMManager();
    private volatile boolean logPrint = true;

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    public void setLogPrintEnable(boolean enable) {
        logPrint = enable;
    }

    public boolean isLogPrintEnabled() {
        return logPrint;
    }

    public void setConnectionListener(TIMConnListener listener) {
        ILiveStubServer.setConnListener(listener);
    }

    public void setGroupEventListener(TIMGroupEventListener listener) {
        ILiveStubServer.setGroupListener(listener);
    }

    public void setOfflinePushListener(TIMOfflinePushListener listener) {
        ILiveStubServer.setPushListener(listener);
    }
}
