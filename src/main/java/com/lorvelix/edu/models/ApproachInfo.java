/*
 * Describes one lesson entry as StudentLesson uses it, for both the latest room and the lesson
 * list, nesting class, room and courseware records beside star, review and skip flags. Being
 * Serializable, it needs every non-null nested object to be Serializable too, or Java
 * serialization throws.
 */
package com.lorvelix.edu.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ApproachInfo implements Serializable {
    @SerializedName("ctime")
    public String ctime;

    @SerializedName("class_info")
    public ClassInfo classInfo;   // 班级信息

    @SerializedName("room_info")
    public RoomInfo roomInfo;    //  房间信息

    @SerializedName("ware_info")
    public WareInfo wareInfo;    //  课件信息

    @SerializedName("start_time")
    public String startTime;   // 开始上课时间   当前时间

    @SerializedName("star")
    public String star;         // 获得的星星数

    @SerializedName("is_reward")
    public String isReward;   //    是否奖励了（打星）老师

    @SerializedName("is_review")
    public String isReview;   //  是否已评价

    @SerializedName("is_escape")
    public String isEscape;     // 课程是否逃课

    @SerializedName("jid")
    public String jid;    // 老师jid

    @SerializedName("class_id")
    public String classId;

    @SerializedName("final_room_id")
    public String finalRoomId;

    @SerializedName("room_id")
    public String roomId;

}
