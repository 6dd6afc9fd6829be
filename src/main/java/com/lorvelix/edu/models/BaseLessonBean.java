/*
 * Shared schedule-row fields; LessonsBean extends it with class, room and courseware details.
 */
package com.lorvelix.edu.models;

import com.google.gson.annotations.SerializedName;

public class BaseLessonBean {
    @SerializedName("room_date")
    public String roomDate;

    public int type;//1 白天水平轴图标 2 晚上水平轴图标

    public String hourTime;
}
