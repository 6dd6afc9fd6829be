/*
 * Stand-in for Tencent iLive SDK's ILiveCallBack: called on the main looper (local, in-process).
 */
package com.tencent.ilivesdk;

public interface ILiveCallBack<T> {

    void onSuccess(T data);

    void onError(String module, int errCode, String errMsg);
}
