// Stand-in for the speech SDK's JSON result holder; it records for real but does no real pronunciation scoring.
package com.lanvatia.cube.output;

public class JsonResult {

    private final String jsonText;

    public JsonResult(String jsonText) {
        this.jsonText = jsonText;
    }

    public String getJsonText() {
        return jsonText;
    }

    @Override
    public String toString() {
        return jsonText;
    }
}
