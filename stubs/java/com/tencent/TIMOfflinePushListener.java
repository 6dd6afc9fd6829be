/*
 * Stand-in for Tencent IM's TIMOfflinePushListener: fires only on ILiveStubServer.offlinePush
 * (local, in-process).
 */
package com.tencent;

public interface TIMOfflinePushListener {

    void handleNotification(TIMOfflinePushNotification notification);
}
