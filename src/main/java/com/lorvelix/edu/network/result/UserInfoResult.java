/*
 * A user reply with user, class, purchased-course and teacher-room details, using the same keys as
 * LoginResult except login_info.
 */
package com.lorvelix.edu.network.result;

import com.lorvelix.edu.models.BuyCourseInfo;
import com.lorvelix.edu.models.ClassInfo;
import com.lorvelix.edu.models.RoomInfo;
import com.lorvelix.edu.models.UserInfo;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserInfoResult extends HttpResult {

    /**
     * Expose only takes effect in a Gson built with excludeFieldsWithoutExposeAnnotation. With
     * such a Gson these four fields are read and the inherited ones, which lack it, are skipped.
     */
    @SerializedName("user_info")
    @Expose
    public UserInfo userInfo;

    @SerializedName("class_info")
    @Expose
    public ClassInfo classInfo;

    @SerializedName("buy_course_info")
    @Expose
    public BuyCourseInfo courseInfo;

    @SerializedName("teacher_room_info")
    @Expose
    public RoomInfo roomInfo;


    @Override
    public String toString() {
        return "UserInfoResult{" +
                "userInfo=" + userInfo +
                ", classInfo=" + classInfo +
                ", courseInfo=" + courseInfo +
                ", roomInfo=" + roomInfo +
                '}';
    }
}
