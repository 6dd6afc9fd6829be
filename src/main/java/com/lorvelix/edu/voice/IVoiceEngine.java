package com.lorvelix.edu.voice;

import com.lanvatia.core.CoreType;

/**
 * Recording and scoring facade; callers should check isRecording before starting and stop before
 * starting another take.
 */
public interface IVoiceEngine {

        void initEngine();

        boolean isRecording();

        void startRecord(String refText, CoreType type, long timeout, VoiceEngine.EvaluateCallback callback);

        void startRecord(String audioName, String refText, CoreType type, long timeout, VoiceEngine.EvaluateCallback callback);

        void stopRecord();

        void replayStart();

        void replayStop();

        void destroyEngine();

        String getAudioPath(String audioName);

}
