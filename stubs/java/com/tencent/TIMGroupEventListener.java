/*
 * Stand-in for Tencent IM's TIMGroupEventListener: join/quit tips of the local user's room group,
 * sent by ILiveStubServer (local, in-process).
 */
package com.tencent;

public interface TIMGroupEventListener {

    void onGroupTipsEvent(TIMGroupTipsElem elem);
}
