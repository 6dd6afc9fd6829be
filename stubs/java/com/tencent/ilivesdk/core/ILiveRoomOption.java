/*
 * Stand-in for Tencent iLive SDK's ILiveRoomOption: base of the room options, with the listener
 * for room exceptions (3: the camera could not be opened) (local, in-process).
 */
package com.tencent.ilivesdk.core;

public class ILiveRoomOption {

    public interface onExceptionListener {
        void onException(int exceptionId, int errCode, String errMsg);
    }
}
