/*
 * Wraps a report string, the user's jid and a numeric type into one JSON object and posts it as an
 * application/json body through the service, handing the result to the given subscriber.
 */
package com.lorvelix.edu.repository.impl;

import com.lorvelix.edu.subscriber.SimpleSubscriber;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class UploadReportImpl extends BaseDataSourceImpl {

    public void uploadReport(String jid, String data, int type, final SimpleSubscriber subscriber) {
        try {
            JSONObject object = new JSONObject();
            object.put("jid", jid);
            // data is stored as a string, so a JSON report ends up escaped inside this outer
            // object.
            object.put("data", data);
            object.put("type", type);
            RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                    object.toString().getBytes());
            toSubscribe(getService().uploadReport(body), subscriber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
