/*
 * Posts an interaction-video record as a JSON body through the shared service. The record holds
 * the room, class, student jid, teacher jid and video id.
 */
package com.lorvelix.edu.repository.impl;

import com.lorvelix.edu.subscriber.SimpleSubscriber;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class InteractionVideoImpl extends BaseDataSourceImpl {

    private static final String TAG = "InteractionVideoImpl";

    public void postInteractionVideo(SimpleSubscriber subscriber, String roomId, String classId, String jid, String teacherJid, String videoId) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("room_id", roomId);
            obj.put("class_id", classId);
            obj.put("jid", jid);
            obj.put("teacher_jid", teacherJid);
            obj.put("video_id", videoId);
            // The serialised JSON text is sent as bytes with an application/json media type.
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), obj.toString().getBytes());
            toSubscribe(getService().interactionVideo(body), subscriber);
        } catch (JSONException e) {
            // On a JSONException nothing is sent and the subscriber is never notified.
            e.printStackTrace();
        }
    }

}
