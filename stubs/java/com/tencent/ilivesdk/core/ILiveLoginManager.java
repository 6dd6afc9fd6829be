/*
 * Stand-in for Tencent iLive SDK's ILiveLoginManager: logs the local user in and out of
 * ILiveStubServer with its identifier and userSig (local, in-process).
 */
package com.tencent.ilivesdk.core;

import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveStubServer;

public class ILiveLoginManager {

    public interface TILVBStatusListener {
        void onForceOffline(int error, String message);
    }

    private static final ILiveLoginManager INSTANCE = new ILiveLoginManager();

    public static ILiveLoginManager getInstance() {
        return INSTANCE;
    }

    public void iLiveLogin(String identifier, String userSig, ILiveCallBack callBack) {
        ILiveStubServer.login(identifier, userSig, callBack);
    }

    public void iLiveLogout(ILiveCallBack callBack) {
        ILiveStubServer.logout(callBack);
    }

    public boolean isLogin() {
        return ILiveStubServer.isLogin();
    }

    public void setUserStatusListener(TILVBStatusListener listener) {
        ILiveStubServer.setStatusListener(listener);
    }
}
