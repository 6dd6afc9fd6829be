// Stand-in for the speech SDK's recorder state callback; it records for real but does no real pronunciation scoring.
package com.lanvatia.media;

public interface OnRecordStateListener {

    void onStart();

    void onStop();
}
