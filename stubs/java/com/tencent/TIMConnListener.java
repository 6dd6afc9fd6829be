/*
 * Stand-in for Tencent IM's TIMConnListener: the IM connection state; ILiveStubServer's
 * dropConnection/restoreConnection fire it (local, in-process).
 */
package com.tencent;

public interface TIMConnListener {

    void onConnected();

    void onDisconnected(int code, String desc);

    void onWifiNeedAuth(String name);
}
