/*
 * Stand-in for Tencent IM's TIMValueCallBack (local, in-process).
 */
package com.tencent;

public interface TIMValueCallBack<T> {

    void onError(int code, String desc);

    void onSuccess(T data);
}
