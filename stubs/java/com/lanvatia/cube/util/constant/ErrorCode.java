// Stand-in for the speech SDK's error codes; it records for real but does no real pronunciation scoring.
package com.lanvatia.cube.util.constant;

public class ErrorCode {

    public static final int ERR_ENGINE_NOT_CREATED = 60001;
    public static final int ERR_ENGINE_BUSY = 60002;
    public static final int ERR_NO_PERMISSION = 60003;
    public static final int ERR_RECORDER = 60004;
    public static final int ERR_RECORD_FILE = 60005;
    public static final int ERR_REPLAY = 60006;

    public static class ErrorMsg {
        private final int errorId;
        private final String description;
        private final String reason;
        private final String suggest;

        public ErrorMsg(int errorId, String description, String reason, String suggest) {
            this.errorId = errorId;
            this.description = description;
            this.reason = reason;
            this.suggest = suggest;
        }

        public int getErrorId() {
            return errorId;
        }

        public String getDescription() {
            return description;
        }

        public String getReason() {
            return reason;
        }

        public String getSuggest() {
            return suggest;
        }
    }
}
