// Stand-in for the speech SDK's recorded file descriptor; it records for real but does no real pronunciation scoring.
package com.lanvatia.cube.output;

import java.io.File;

public class RecordFile {

    private final File recordFile;
    private final String resName;

    public RecordFile(File recordFile, String resName) {
        this.recordFile = recordFile;
        this.resName = resName;
    }

    public File getRecordFile() {
        return recordFile;
    }

    // File name inside the record directory (AIConfig.setRecordFilePath), e.g. "test.wav".
    public String getResName() {
        return resName;
    }
}
