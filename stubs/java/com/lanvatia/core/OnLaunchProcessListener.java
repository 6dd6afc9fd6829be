// Stand-in for the speech SDK's evaluation callback; it records for real but does no real pronunciation scoring.
package com.lanvatia.core;

import com.lanvatia.cube.output.JsonResult;
import com.lanvatia.cube.output.RecordFile;
import com.lanvatia.cube.util.constant.ErrorCode;

public interface OnLaunchProcessListener {

    void onBeforeLaunch(long enginePointer);

    void onRealTimeVolume(double volume);

    // code 5 carries the final result {"result":{"overall":score}}.
    void onAfterLaunch(int code, JsonResult jsonResult, RecordFile recordFile);

    void onError(int errorId, ErrorCode.ErrorMsg msg);
}
