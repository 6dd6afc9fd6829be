/*
 * Joins a student's user record with class membership, remaining teacher star points, a note and
 * courseware id lists.
 */
package com.lorvelix.edu.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StudentInfo{
    @SerializedName("userinfo")
    public UserInfo userInfo;    // 用户信息

    @SerializedName("teacher_point_count")
    public String teacherPointCount;   // 剩余老师加星点数

    @SerializedName("note")
    public String note;    // 用户标记备注

    @SerializedName("class_id")
    public String classId;

    /**
     * Either id list stays null when its key is missing, so check before iterating.
     */
    @SerializedName("forget_review_ware_ids")
    public List<String> forgetReviewWareIds;   // 忘记复习

    @SerializedName("escape_ware_ids")
    public List<String> escapeWareIds;  //  逃课的课件 id列表。

    @SerializedName("last_room_is_review")
    public String lastRoomIsReview;   // 用户上节课是否评价  0无需/1需要评价
}
