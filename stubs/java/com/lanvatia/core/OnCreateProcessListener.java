// Stand-in for the speech SDK's engine creation callback; it records for real but does no real pronunciation scoring.
package com.lanvatia.core;

import com.lanvatia.cube.util.constant.ErrorCode;

public interface OnCreateProcessListener {

    void onCompletion(int code, Engine engine);

    void onError(int errorId, ErrorCode.ErrorMsg msg);
}
