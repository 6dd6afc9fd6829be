/*
 * Describes one course with its texts, level, online state and courseware list, each mapped from a
 * snake_case key by Gson's SerializedName.
 */
package com.lorvelix.edu.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CourseInfo {

    @SerializedName("course_id")
    public String courseId;

    @SerializedName("course_name")
    public String courseName;

    @SerializedName("course_desc")
    public String courseDesc; // 课程说明

    @SerializedName("course_level")
    public String courseLevel; // 基础课程等级：从A1开始。

    @SerializedName("desc_user")
    public String descUser; // 用户课程说明

    @SerializedName("desc_target")
    public String descTarget; // 目标课程说明

    /**
     * A String count kept apart from wareList; parse it before using it as a number.
     */
    @SerializedName("ware_count")
    public String wareCount; // 该课程课次总数

    @SerializedName("state")
    public String state; // 是否上线

    @SerializedName("ctime")
    public String ctime; // 创建时间

    @SerializedName("ware_list")
    public List<WareInfo> wareList;
}
