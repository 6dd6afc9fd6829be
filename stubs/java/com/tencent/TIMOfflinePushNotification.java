/*
 * Stand-in for Tencent IM's TIMOfflinePushNotification (local, in-process).
 */
package com.tencent;

public class TIMOfflinePushNotification {

    private final String content;

    public TIMOfflinePushNotification(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
