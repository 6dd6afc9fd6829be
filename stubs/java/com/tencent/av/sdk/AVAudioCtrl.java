/*
 * Stand-in for Tencent AV SDK's AVAudioCtrl: pauses and resumes the room audio; ILiveStubServer
 * keeps the state (local, in-process).
 */
package com.tencent.av.sdk;

import com.tencent.ilivesdk.ILiveStubServer;

public class AVAudioCtrl {

    public void pauseAudio() {
        ILiveStubServer.setAudioPaused(true);
    }

    public void resumeAudio() {
        ILiveStubServer.setAudioPaused(false);
    }
}
