/*
 * Stand-in for Tencent IM's TIMGroupMemberInfo (local, in-process).
 */
package com.tencent;

public class TIMGroupMemberInfo {

    private final String user;

    public TIMGroupMemberInfo(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }
}
