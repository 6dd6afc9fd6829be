/*
 * Reports a student's online time for a room as a JSON body through the shared service.
 */
package com.lorvelix.edu.repository.impl;

import com.lorvelix.edu.subscriber.SimpleSubscriber;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class OnlineDurationImpl extends BaseDataSourceImpl {

    private static final String TAG = "OnlineDurationImpl";

    public void studentOnlineTime(SimpleSubscriber subscriber, String roomId, long onlineTime) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("room_id", roomId);
            // onlineTime is sent unchanged as a JSON number.
            obj.put("online_time", onlineTime);
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), obj.toString().getBytes());
            toSubscribe(getService().studentOnlineTime(body), subscriber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
