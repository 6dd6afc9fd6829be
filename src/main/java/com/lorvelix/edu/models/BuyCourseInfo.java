/*
 * Holds a course summary of id, name, description, level and creation time, each mapped from a
 * snake_case key by Gson's SerializedName.
 */
package com.lorvelix.edu.models;

import com.google.gson.annotations.SerializedName;

public class BuyCourseInfo {

    @SerializedName("course_id")
    public String courseId;

    @SerializedName("course_name")
    public String courseName;

    @SerializedName("course_desc")
    public String courseDesc; // 课程说明

    @SerializedName("course_level")
    public String courseLevel; // 基础课程等级：从A1开始。

    @SerializedName("ctime")
    public String ctime; // 创建时间

    /**
     * Prints all five fields for logging, with any null shown as the text null.
     */
    @Override
    public String toString() {
        return "BuyCourseInfo{" +
                "courseId='" + courseId + '\'' +
                ", courseName='" + courseName + '\'' +
                ", courseDesc='" + courseDesc + '\'' +
                ", courseLevel='" + courseLevel + '\'' +
                ", ctime='" + ctime + '\'' +
                '}';
    }
}
