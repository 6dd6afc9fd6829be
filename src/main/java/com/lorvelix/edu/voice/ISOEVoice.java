package com.lorvelix.edu.voice;

interface ISOEVoice {

    /**
     * 录音结束开始测评
     *
     * @param delay        延迟停止录音时间
     * @param originalText 原文
     * @param evalMode     测评模式
     * @param callback     测评回调
     */
    void startRecogniseVoice(int delay, final String originalText, final int evalMode, SOEVoiceEngine.EvaluateCallback callback);


    /**
     * 录音文件开始测评
     *
     * @param delay        延迟停止录音时间
     * @param originalText 原文
     * @param evalMode     测评模式
     * @param voiceFileMp3 录音文件名（不含扩展名）
     * @param callback     测评回调
     */
    void startRecogniseVoice(int delay, final String originalText, final int evalMode, final String voiceFileMp3, final SOEVoiceEngine.EvaluateCallback callback);

    void stopRecogniseVoice();

    void release();
}
