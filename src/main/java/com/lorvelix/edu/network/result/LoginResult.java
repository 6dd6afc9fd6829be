/*
 * A login reply holding login, user, class, purchased-course and teacher-room details, each parsed
 * from its own key.
 */
package com.lorvelix.edu.network.result;

import com.lorvelix.edu.models.BuyCourseInfo;
import com.lorvelix.edu.models.ClassInfo;
import com.lorvelix.edu.models.LoginInfo;
import com.lorvelix.edu.models.RoomInfo;
import com.lorvelix.edu.models.UserInfo;
import com.google.gson.annotations.SerializedName;

public class LoginResult extends HttpResult {

    @SerializedName("login_info")
    public LoginInfo loginInfo;

    @SerializedName("user_info")
    public UserInfo userInfo;

    @SerializedName("class_info")
    public ClassInfo classInfo;

    /**
     * The buy_course_info key is stored in a field named courseInfo.
     */
    @SerializedName("buy_course_info")
    public BuyCourseInfo courseInfo;

    @SerializedName("teacher_room_info")
    public RoomInfo roomInfo;

    /**
     * toString covers the five parsed objects only, without the inherited status fields.
     */
    @Override
    public String toString() {
        return "LoginResult{" +
                "loginInfo=" + loginInfo +
                ", userInfo=" + userInfo +
                ", classInfo=" + classInfo +
                ", courseInfo=" + courseInfo +
                ", roomInfo=" + roomInfo +
                '}';
    }
}
