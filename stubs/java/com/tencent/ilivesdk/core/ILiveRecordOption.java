/*
 * Stand-in for Tencent iLive SDK's ILiveRecordOption: name and class of a cloud recording
 * (local, in-process).
 */
package com.tencent.ilivesdk.core;

public class ILiveRecordOption {

    private String fileName;
    private int classId;

    public ILiveRecordOption fileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ILiveRecordOption classId(int classId) {
        this.classId = classId;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public int getClassId() {
        return classId;
    }
}
