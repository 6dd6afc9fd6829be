/*
 * Extends HttpResult with the latest room and the full lesson list, both as ApproachInfo records.
 */
package com.lorvelix.edu.models;

import com.lorvelix.edu.network.result.HttpResult;
import com.google.gson.annotations.SerializedName;

import java.util.List;

//学生的课程界面
public class StudentLesson extends HttpResult {
    @SerializedName("latest_room")
    public ApproachInfo latestRoom;    // 最近的一次课

    @SerializedName("lesson_list")
    public List<ApproachInfo> lesson_list;
}
