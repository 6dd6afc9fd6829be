/*
 * Describes one live room: its class, course and courseware ids, a jid, start time, length and
 * state code, with Gson's SerializedName mapping each key. It is Serializable, which lets it
 * travel inside a serialized ApproachInfo.
 */
package com.lorvelix.edu.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RoomInfo implements Serializable {

    @SerializedName("room_id")
    public String roomId;

    @SerializedName("class_id")
    public String classId;

    @SerializedName("class_jid")
    public String classJid;

    @SerializedName("jid")
    public String jid;

    @SerializedName("course_id")
    public String courseId;

    @SerializedName("ware_id")
    public String wareId;

    @SerializedName("start_time")
    public String startTime;

    /**
     * The only int here, so a non-numeric value under this key makes Gson fail instead of storing
     * text; e.g. 2700 is 45 minutes.
     */
    @SerializedName("duration")
    public int duration;  //duration是秒

    /**  ROOM_STATE_INIT = 0;//初始化
     ROOM_STATE_SCHEDULE = 1;//排课中
     ROOM_STATE_SCHEDULED = 2;//排课完毕
     ROOM_STATE_PREPARING = 3;//准备中
     ROOM_STATE_READY = 4;//准备完毕
     ROOM_STATE_LIVING = 5;//直播中，开始准备状态未被触发
     ROOM_STATE_LIVED = 6;//直播完毕，准备状态被触发
     */
    @SerializedName("room_state")
    public String roomState;

    @SerializedName("server_id")
    public String serverId;

    @SerializedName("ctime")
    public String ctime;

    @SerializedName("mtime")
    public String mtime;


    /**
     * Lists every field in declaration order for logging.
     */
    @Override
    public String toString() {
        return "RoomInfo{" +
                "roomId='" + roomId + '\'' +
                ", classId='" + classId + '\'' +
                ", classJid='" + classJid + '\'' +
                ", jid='" + jid + '\'' +
                ", courseId='" + courseId + '\'' +
                ", wareId='" + wareId + '\'' +
                ", startTime='" + startTime + '\'' +
                ", duration='" + duration + '\'' +
                ", roomState='" + roomState + '\'' +
                ", serverId='" + serverId + '\'' +
                ", ctime='" + ctime + '\'' +
                ", mtime='" + mtime + '\'' +
                '}';
    }
}
