// Stand-in for the speech SDK's launch extension (record file name); it records for real but does no real pronunciation scoring.
package com.lanvatia.cube.param;

public class LaunchExtension {

    private String audioName;

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

    public String getAudioName() {
        return audioName;
    }
}
