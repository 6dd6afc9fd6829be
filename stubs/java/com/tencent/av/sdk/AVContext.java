/*
 * Stand-in for Tencent AV SDK's AVContext: the audio control and the room the local user is in
 * (local, in-process).
 */
package com.tencent.av.sdk;

import com.tencent.ilivesdk.ILiveStubServer;

public class AVContext {

    private final AVAudioCtrl audioCtrl = new AVAudioCtrl();
    private final AVRoomMulti room = new AVRoomMulti();

    public AVAudioCtrl getAudioCtrl() {
        return audioCtrl;
    }

    /**
     * null while the local user is in no room.
     */
    public AVRoomMulti getRoom() {
        return ILiveStubServer.inRoom() ? room : null;
    }
}
