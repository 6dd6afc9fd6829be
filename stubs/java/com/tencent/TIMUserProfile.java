/*
 * Stand-in for Tencent IM's TIMUserProfile: the sender of a received message (local, in-process).
 */
package com.tencent;

public class TIMUserProfile {

    private final String identifier;

    public TIMUserProfile(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
