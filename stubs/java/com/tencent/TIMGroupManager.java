/*
 * Stand-in for Tencent IM's TIMGroupManager: the member list of a group (= room) from
 * ILiveStubServer (local, in-process).
 */
package com.tencent;

import com.tencent.ilivesdk.ILiveStubServer;

import java.util.List;

public class TIMGroupManager {

    private static final TIMGroupManager INSTANCE = new TIMGroupManager();

    public static TIMGroupManager getInstance() {
        return INSTANCE;
    }

    public void getGroupMembers(String groupId, TIMValueCallBack<List<TIMGroupMemberInfo>> cb) {
        ILiveStubServer.groupMembers(groupId, cb);
    }
}
