/*
 * Stand-in for Tencent iLive SDK's ILiveSDK: the entry point; the AV context exists while the local
 * user is logged in to ILiveStubServer (local, in-process).
 */
package com.tencent.ilivesdk;

import android.content.Context;

import com.tencent.av.sdk.AVContext;
import com.tencent.av.sdk.AVVideoCtrl;

public class ILiveSDK {

    private static final ILiveSDK INSTANCE = new ILiveSDK();
    private final AVContext avContext = new AVContext();
    private final AVVideoCtrl videoCtrl = new AVVideoCtrl();

    public static ILiveSDK getInstance() {
        return INSTANCE;
    }

    public void initSdk(Context context, int appId, int accountType) {
        ILiveStubServer.init(context);
    }

    public AVContext getAVContext() {
        return ILiveStubServer.isLogin() ? avContext : null;
    }

    public AVVideoCtrl getAvVideoCtrl() {
        return ILiveStubServer.isLogin() ? videoCtrl : null;
    }
}
