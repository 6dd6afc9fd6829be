/*
 * Holds a user's profile and role, bound from JSON through Gson and passed between Android
 * components as a Parcelable. userRole is an int tested against STUDENT and TEACHER by isTeacher.
 * The Parcel constructor and writeToParcel must keep the same field order and types, since a
 * Parcel stores values without names.
 */
package com.lorvelix.edu.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserInfo implements Parcelable{


    /**
     * Codes for userRole; a missing role key leaves the int at 0, which reads as STUDENT.
     */
    public static final int STUDENT = 0;

    public static final int TEACHER = 1;

    @SerializedName("jid")
    @Expose
    public String jid;

    // 0或是空 是学生 1是老师或是管理员
    @SerializedName("user_role")
    @Expose
    public int userRole;

    @Expose
    @SerializedName("avatar")
    public String avatar;

    @Expose
    @SerializedName("avatar_cap")
    public String avatarCap;

    @Expose
    @SerializedName("nickname")
    public String nickName;

    @Expose
    @SerializedName("gender")
    public String gender; // 0女1男

    @Expose
    @SerializedName("birthday")
    public String birthday; // 生日

    @Expose
    @SerializedName("star")
    public int star; // 星数

    @Expose
    @SerializedName("buy_course_id")
    public String buyCourseId; // 已购买的体验课程id

    @Expose
    @SerializedName("ctime")
    public String ctime; // 创建时间

    @Expose //框架地址
    @SerializedName("frame_url")
    public String frameUrl;

    /**
     * True only for exactly 1; 0 and any other code, e.g. 2, count as not a teacher.
     */
    public boolean isTeacher() {
        return userRole == TEACHER;
    }

    public UserInfo(){}

    /**
     * Reads eleven values in write order, userRole and star as ints; a mismatch in order or type
     * garbles every later field.
     */
    protected UserInfo(Parcel in) {
        jid = in.readString();
        userRole = in.readInt();
        avatar = in.readString();
        avatarCap = in.readString();
        nickName = in.readString();
        gender = in.readString();
        birthday = in.readString();
        star = in.readInt();
        buyCourseId = in.readString();
        ctime = in.readString();
        frameUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jid);
        dest.writeInt(userRole);
        dest.writeString(avatar);
        dest.writeString(avatarCap);
        dest.writeString(nickName);
        dest.writeString(gender);
        dest.writeString(birthday);
        dest.writeInt(star);
        dest.writeString(buyCourseId);
        dest.writeString(ctime);
        dest.writeString(frameUrl);
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    /**
     * Builds a one-line summary for logging, with null fields shown as null.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "jid='" + jid + '\'' +
                ", userRole='" + userRole + '\'' +
                ", avatar='" + avatar + '\'' +
                ", avatarCap='" + avatarCap + '\'' +
                ", nickName='" + nickName + '\'' +
                ", gender='" + gender + '\'' +
                ", birthday='" + birthday + '\'' +
                ", star='" + star + '\'' +
                ", buyCourseId='" + buyCourseId + '\'' +
                ", ctime='" + ctime + '\'' +
                '}';
    }
}
