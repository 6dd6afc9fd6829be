// Stand-in for the speech SDK's AIConfig: keeps the settings the app makes; it records for real but does no real pronunciation scoring.
package com.lanvatia;

public class AIConfig {

    private static final AIConfig INSTANCE = new AIConfig();

    private String appKey;
    private String secretKey;
    private String userId;
    private boolean debugEnable;
    private String provisionFile;
    private String vadRes;
    private boolean androidDebug;
    private String recordFilePath;

    public static AIConfig getInstance() {
        return INSTANCE;
    }

    public AIConfig withAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public AIConfig withSecretKey(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    public AIConfig withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public AIConfig withDebugEnable(boolean debugEnable) {
        this.debugEnable = debugEnable;
        return this;
    }

    public AIConfig withProvisionFile(String provisionFile) {
        this.provisionFile = provisionFile;
        return this;
    }

    public void setVadRes(String vadRes) {
        this.vadRes = vadRes;
    }

    public void setAndroidDebug(boolean androidDebug) {
        this.androidDebug = androidDebug;
    }

    public boolean isAndroidDebug() {
        return androidDebug;
    }

    public void setRecordFilePath(String recordFilePath) {
        this.recordFilePath = recordFilePath;
    }

    public String getRecordFilePath() {
        return recordFilePath;
    }

    // Recordings are always WAV so that MediaPlayer can replay them and the upload carries a playable file.
    public boolean isAudioFormatWav() {
        return true;
    }
}
