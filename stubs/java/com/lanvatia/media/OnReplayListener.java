// Stand-in for the speech SDK's replay callback; it records for real but does no real pronunciation scoring.
package com.lanvatia.media;

import com.lanvatia.cube.util.constant.ErrorCode;

public interface OnReplayListener {

    // durationMs: length of the prepared recording.
    void onBeforeReplay(long durationMs);

    void onAfterReplay(int resultCode);

    void onError(int errId, ErrorCode.ErrorMsg errMsg);
}
