// Stand-in for the speech SDK's evaluation launch parameters; it records for real but does no real pronunciation scoring.
package com.lanvatia.cube.param;

import com.lanvatia.core.CoreType;
import com.lanvatia.cube.pattern.Rank;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreLaunchParam {

    private final boolean online;
    private final Request request;
    private boolean vadEnable;
    private boolean soundIntensityEnable;
    private boolean extWordDetails;

    public CoreLaunchParam(boolean online, CoreType coreType, String refText, boolean vadEnable) {
        this.online = online;
        this.request = new Request(coreType, refText);
        this.vadEnable = vadEnable;
    }

    public Request getRequest() {
        return request;
    }

    public void setVadEnable(boolean vadEnable) {
        this.vadEnable = vadEnable;
    }

    public void setSoundIntensityEnable(boolean soundIntensityEnable) {
        this.soundIntensityEnable = soundIntensityEnable;
    }

    public void setClientParamsExtWordDetailsForEnPredScore(boolean extWordDetails) {
        this.extWordDetails = extWordDetails;
    }

    public String getCoreLaunchParams() throws JSONException {
        return new JSONObject()
                .put("online", online)
                .put("vadEnable", vadEnable)
                .put("soundIntensityEnable", soundIntensityEnable)
                .put("client_params", new JSONObject().put("ext_word_details", extWordDetails))
                .put("request", new JSONObject()
                        .put("coreType", request.coreType.name())
                        .put("refText", request.refText)
                        .put("rank", request.rank.getMax())
                        .put("attachAudioUrl", request.attachAudioUrl))
                .toString();
    }

    public static class Request {
        private final CoreType coreType;
        private final String refText;
        private Rank rank = Rank.rank100;
        private boolean attachAudioUrl;

        Request(CoreType coreType, String refText) {
            this.coreType = coreType;
            this.refText = refText;
        }

        public void setRank(Rank rank) {
            this.rank = rank;
        }

        public void setAttachAudioUrl(boolean attachAudioUrl) {
            this.attachAudioUrl = attachAudioUrl;
        }

        public String getRefText() {
            return refText;
        }

        public Rank getRank() {
            return rank;
        }
    }
}
