/*
 * Stand-in for Tencent iLive SDK's ILiveRoomManager: the video views of the room, pausing their
 * rendering, leaving on destroy, and cloud recording through ILiveStubServer (local, in-process).
 */
package com.tencent.ilivesdk.core;

import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveStubServer;
import com.tencent.ilivesdk.view.ILiveRootView;

import java.util.List;

public class ILiveRoomManager {

    private static final ILiveRoomManager INSTANCE = new ILiveRoomManager();

    public static ILiveRoomManager getInstance() {
        return INSTANCE;
    }

    /**
     * Members' videos show in these views: in the one rendering the member, else in the first free.
     */
    public void initRootViewArr(ILiveRootView[] views) {
        ILiveStubServer.setRootViews(views);
    }

    public void onPause() {
        ILiveStubServer.pauseRender(true);
    }

    public void onResume() {
        ILiveStubServer.pauseRender(false);
    }

    public void onDestory() {
        ILiveStubServer.destroyRoom();
    }

    public void startRecordVideo(ILiveRecordOption option, ILiveCallBack callBack) {
        ILiveStubServer.startRecord(option, callBack);
    }

    public void stopRecordVideo(ILiveCallBack<List<String>> callBack) {
        ILiveStubServer.stopRecord(callBack);
    }
}
