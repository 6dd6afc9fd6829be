/*
 * The common reply envelope: status text, error code, message and a payload of type T.
 */
package com.lorvelix.edu.network.result;

import com.google.gson.annotations.SerializedName;

/**
 * Gson fills content from whichever of content, list, app or info the reply holds, and subclasses
 * add their own top-level keys.
 */
public class HttpResult<T> {
    /**
     * 请求结果，
     * fail – 请求失败
     */
    public String ret;
    // 请求的内容
    @SerializedName(value = "content", alternate = {"list","app", "info"})
    public T content;

    /**
     * isSuccess looks only at ret, so any ret other than fail counts as success whatever code and
     * message hold.
     */
    public int code; // 错误码
    public String message;  // 错误描述
    /**
     * 请求是否成功
     */
    public boolean isSuccess() {
        // 只要返回状态的不是 fail 就算请求成功。
        return !ret.equalsIgnoreCase("fail");
    }

    @Override
    public String toString() {
        return "HttpResult{" +
                "ret='" + ret + '\'' +
                ", content=" + content +
                ", code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}
