/*
 * Stand-in for Tencent livesdk's ILVLiveRoomOption: how the local user enters a room; camera and
 * mic start on unless turned off (local, in-process).
 */
package com.tencent.livesdk;

import com.tencent.ilivesdk.ILiveMemStatusLisenter;
import com.tencent.ilivesdk.core.ILiveRoomOption;

public class ILVLiveRoomOption extends ILiveRoomOption {

    private final String hostId;
    private String controlRole;
    private long authBits;
    private int cameraId;
    private int videoRecvMode;
    private boolean autoCamera = true;
    private boolean autoMic = true;
    private onExceptionListener exceptionListener;
    private ILiveMemStatusLisenter memberStatusListener;

    public ILVLiveRoomOption(String hostId) {
        this.hostId = hostId;
    }

    public ILVLiveRoomOption controlRole(String role) {
        controlRole = role;
        return this;
    }

    public ILVLiveRoomOption authBits(long bits) {
        authBits = bits;
        return this;
    }

    public ILVLiveRoomOption cameraId(int id) {
        cameraId = id;
        return this;
    }

    public ILVLiveRoomOption videoRecvMode(int mode) {
        videoRecvMode = mode;
        return this;
    }

    public ILVLiveRoomOption autoCamera(boolean on) {
        autoCamera = on;
        return this;
    }

    public ILVLiveRoomOption autoMic(boolean on) {
        autoMic = on;
        return this;
    }

    public ILVLiveRoomOption exceptionListener(onExceptionListener listener) {
        exceptionListener = listener;
        return this;
    }

    public ILVLiveRoomOption setRoomMemberStatusLisenter(ILiveMemStatusLisenter listener) {
        memberStatusListener = listener;
        return this;
    }

    public boolean isAutoCamera() {
        return autoCamera;
    }

    public boolean isAutoMic() {
        return autoMic;
    }

    public onExceptionListener getExceptionListener() {
        return exceptionListener;
    }

    public ILiveMemStatusLisenter getMemberStatusListener() {
        return memberStatusListener;
    }

    @Override
    public String toString() {
        return "{host=" + hostId + ", role=" + controlRole + ", authBits=" + authBits + ", cameraId=" + cameraId
                + ", videoRecvMode=" + videoRecvMode + ", camera=" + autoCamera + ", mic=" + autoMic + "}";
    }
}
