/*
 * Stand-in for Tencent IM's TIMConversation: the conversation a received message belongs to
 * (local, in-process).
 */
package com.tencent;

public class TIMConversation {

    private final TIMConversationType type;
    private final String peer;

    public TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    /**
     * The other member for C2C, the group id for a group.
     */
    public String getPeer() {
        return peer;
    }
}
