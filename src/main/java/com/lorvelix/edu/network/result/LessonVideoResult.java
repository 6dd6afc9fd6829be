/*
 * Describes one lesson video: course and ware identity, start time, video and thumbnail addresses,
 * and room number. It serves both as a reply of its own through HttpResult and as an element of
 * VideosResult's review list. It implements Serializable.
 */
package com.lorvelix.edu.network.result;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LessonVideoResult extends HttpResult implements Serializable{

    @SerializedName("course_id")
    public String courseId;
    @SerializedName("ware_order")
    public String wareOrder;
    @SerializedName("ware_id")
    public String wareId;
    @SerializedName("start_time")
    public String startTime;
    @SerializedName("course_name")
    public String courseName;
    @SerializedName("ware_name")
    public String wareName;
    @SerializedName("url")
    public String url;  // 视频地址
    @SerializedName("img_url")
    public String imgUrl;  // 视频缩略图地址
    @SerializedName("room_id")
    public String roomId;  // 房间号

    /**
     * toString prints only this class's fields and leaves out the inherited ret, code, message and
     * content.
     */
    @Override
    public String toString() {
        return "LessonVideoResult{" +
                "roomId='" + roomId + '\'' +
                ", url='" + url + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                ", startTime='" + startTime + '\'' +
                ", courseId='" + courseId + '\'' +
                ", courseName='" + courseName + '\'' +
                ", wareId='" + wareId + '\'' +
                ", wareOrder='" + wareOrder + '\'' +
                ", wareName='" + wareName + '\'' +
                '}';
    }
}
