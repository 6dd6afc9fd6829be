/*
 * One schedule entry: the inherited date fields plus class, room and courseware records;
 * TeacherLesson groups these.
 */
package com.lorvelix.edu.models;

import com.google.gson.annotations.SerializedName;

//教师的课程界面
public class LessonsBean extends BaseLessonBean {
    @SerializedName("class_info")
    public ClassInfo classInfo;

    @SerializedName("room_info")
    public RoomInfo roomInfo;    //  房间信息

    @SerializedName("ware_info")
    public WareInfo wareInfo;    //  课件信息
}
