/*
 * Stand-in for Tencent IM's TIMMessage: a list of elements, with sender and conversation once
 * received (local, in-process).
 */
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {

    private final List<TIMElem> elements = new ArrayList<>();
    private final String sender;
    private final TIMConversation conversation;

    public TIMMessage() {
        this("", null);
    }

    public TIMMessage(String sender, TIMConversation conversation) {
        this.sender = sender;
        this.conversation = conversation;
    }

    public int addElement(TIMElem elem) {
        elements.add(elem);
        return 0;
    }

    public int getElementCount() {
        return elements.size();
    }

    public TIMElem getElement(int i) {
        return elements.get(i);
    }

    public String getSender() {
        return sender;
    }

    public TIMConversation getConversation() {
        return conversation;
    }

    /**
     * The stand-in's messages carry no custom int or string.
     */
    public int getCustomInt() {
        return 0;
    }

    public String getCustomStr() {
        return "";
    }
}
