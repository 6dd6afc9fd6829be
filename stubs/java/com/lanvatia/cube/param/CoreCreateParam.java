// Stand-in for the speech SDK's engine creation parameters; it records for real but does no real pronunciation scoring.
package com.lanvatia.cube.param;

import com.lanvatia.cube.NativeResource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class CoreCreateParam {

    private String serverUrl;
    private int cloudConnectTimeout;
    private int cloudServerTimeout;
    private List<NativeResource> nativeResources;
    private final boolean vadEnable;
    // RMS amplitude (16-bit samples) above which a frame counts as speech.
    private int vadSpeechLowSeek = 500;

    public CoreCreateParam(String serverUrl, int cloudConnectTimeout, int cloudServerTimeout, boolean vadEnable) {
        this.serverUrl = serverUrl;
        this.cloudConnectTimeout = cloudConnectTimeout;
        this.cloudServerTimeout = cloudServerTimeout;
        this.vadEnable = vadEnable;
    }

    public CoreCreateParam(List<NativeResource> nativeResources, boolean vadEnable) {
        this.nativeResources = nativeResources;
        this.vadEnable = vadEnable;
    }

    public void setCloudConnectTimeout(int cloudConnectTimeout) {
        this.cloudConnectTimeout = cloudConnectTimeout;
    }

    public void setCloudServerTimeout(int cloudServerTimeout) {
        this.cloudServerTimeout = cloudServerTimeout;
    }

    public void setVadSpeechLowSeek(int vadSpeechLowSeek) {
        this.vadSpeechLowSeek = vadSpeechLowSeek;
    }

    public int getVadSpeechLowSeek() {
        return vadSpeechLowSeek;
    }

    public String getCoreCreateParams() throws JSONException {
        JSONObject params = new JSONObject();
        if (nativeResources != null) {
            JSONArray resources = new JSONArray();
            for (NativeResource resource : nativeResources) {
                resources.put(resource.getCoreType().name());
            }
            params.put("native", resources);
        } else {
            params.put("cloud", new JSONObject()
                    .put("server", serverUrl)
                    .put("connectTimeout", cloudConnectTimeout)
                    .put("serverTimeout", cloudServerTimeout));
        }
        params.put("vad", new JSONObject()
                .put("enable", vadEnable)
                .put("speechLowSeek", vadSpeechLowSeek));
        return params.toString();
    }
}
