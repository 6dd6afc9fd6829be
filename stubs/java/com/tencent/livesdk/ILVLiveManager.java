/*
 * Stand-in for Tencent livesdk's ILVLiveManager: rooms, roles and messages of the local user,
 * carried out by ILiveStubServer (local, in-process).
 */
package com.tencent.livesdk;

import com.tencent.TIMCustomElem;
import com.tencent.TIMMessage;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveStubServer;
import com.tencent.ilivesdk.view.AVRootView;

public class ILVLiveManager {

    private static final ILVLiveManager INSTANCE = new ILVLiveManager();

    public static ILVLiveManager getInstance() {
        return INSTANCE;
    }

    public void init(ILVLiveConfig config) {
        ILiveStubServer.setMsgListener(config.getLiveMsgListener());
    }

    public void setAvVideoView(AVRootView view) {
        ILiveStubServer.setAvRootView(view);
    }

    public void createRoom(int roomId, ILVLiveRoomOption option, ILiveCallBack callBack) {
        ILiveStubServer.enterRoom(roomId, option, true, callBack);
    }

    /**
     * The room must exist: created by another member first.
     */
    public void joinRoom(int roomId, ILVLiveRoomOption option, ILiveCallBack callBack) {
        ILiveStubServer.enterRoom(roomId, option, false, callBack);
    }

    public void quitRoom(ILiveCallBack callBack) {
        ILiveStubServer.quitRoom(callBack);
    }

    public void upToVideoMember(String role, boolean camera, boolean mic, ILiveCallBack<ILVChangeRoleRes> callBack) {
        ILiveStubServer.changeRole(role, camera, mic, callBack);
    }

    public void downToNorMember(String role, ILiveCallBack<ILVChangeRoleRes> callBack) {
        ILiveStubServer.changeRole(role, false, false, callBack);
    }

    public void sendCustomCmd(ILVCustomCmd cmd, ILiveCallBack callBack) {
        ILiveStubServer.send("cmd", cmd.getDestId(), cmd.getType() == ILVText.ILVTextType.eGroupMsg,
                cmd.getCmd(), cmd.getParam(), null, callBack);
    }

    public void sendText(ILVText text, ILiveCallBack callBack) {
        ILiveStubServer.send("text", text.getDestId(), text.getType() == ILVText.ILVTextType.eGroupMsg,
                0, text.getText(), null, callBack);
    }

    /**
     * To dstUser, or with dstUser null to the room's group; the payload is the first custom element.
     */
    public void sendOtherMessage(String dstUser, TIMMessage message, ILiveCallBack callBack) {
        // Any other elements are dropped, and a message without a custom element goes out with an
        // empty payload, whereas the real SDK sends the whole TIMMessage with all its elements.
        byte[] data = new byte[0];
        for (int i = message.getElementCount() - 1; i >= 0; i--) {
            if (message.getElement(i) instanceof TIMCustomElem) data = ((TIMCustomElem) message.getElement(i)).getData();
        }
        ILiveStubServer.send("other", dstUser, dstUser == null, 0, null, data, callBack);
    }
}
