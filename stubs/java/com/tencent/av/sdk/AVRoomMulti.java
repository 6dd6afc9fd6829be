/*
 * Stand-in for Tencent AV SDK's AVRoomMulti: quality figures of the room link (local, in-process).
 */
package com.tencent.av.sdk;

import com.tencent.ilivesdk.ILiveStubServer;

public class AVRoomMulti {

    public AVQualityStats getAVQualityStats() {
        return ILiveStubServer.qualityStats();
    }
}
