/*
 * Handles class requests: a plain lookup by class id, and two star requests that send their fields
 * as a JSON body through the shared service. Each call goes through toSubscribe, so a failed
 * HttpResult reaches the subscriber's onError.
 */
package com.lorvelix.edu.repository.impl;

import com.lorvelix.edu.models.StarInfoResult;
import com.lorvelix.edu.network.result.ClassInfoResult;
import com.lorvelix.edu.network.result.HttpResult;
import com.lorvelix.edu.repository.IClassDataSource;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

public class ClassDataSourceImpl extends BaseDataSourceImpl implements IClassDataSource {

    @Override
    public void getClassInfo(Subscriber<ClassInfoResult> subscriber, String classId) {
        toSubscribe(getService().getClassInfo(classId), subscriber);
    }

    @Override
    public void addStar(Subscriber<HttpResult> subscriber, int roomId, List<String> studentJids, int star) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("room_id", roomId);
            // The jid list is wrapped in a JSONArray so it serialises as a JSON array, such as
            // ["a","b"], rather than as one string.
            obj.put("student_jids", new JSONArray(studentJids));
            obj.put("star", star);
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), obj.toString().getBytes());
            toSubscribe(getService().addStar(body), subscriber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void userAddStar(Subscriber<StarInfoResult> subscriber, int roomId, int star, String starKey) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("room_id", roomId);
            obj.put("star", star);
            // star_key is sent together with room_id and star, and the reply is typed as
            // StarInfoResult rather than a bare HttpResult.
            obj.put("star_key", starKey);
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), obj.toString().getBytes());
            toSubscribe(getService().userAddStar(body), subscriber);
        } catch (JSONException e) {
            // As in addStar, a JSONException here means nothing is sent and the subscriber gets no
            // callback.
            e.printStackTrace();
        }
    }

}
