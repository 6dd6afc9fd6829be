/*
 * Holds a teacher's profile, with every field, role, gender and star count included, kept as a
 * String and mapped by Gson's SerializedName. It is Serializable so it can be nested in a
 * serialized ClassInfo.
 */
package com.lorvelix.edu.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TeacherInfo implements Serializable {

    @SerializedName("jid")
    public String jid;

    @SerializedName("user_role")
    public String userRole;  // "0或是空 是学生 1是老师或是管理员 "

    @SerializedName("avatar")
    public String avatar;

    @SerializedName("nickname")
    public String nickName;

    @SerializedName("gender")
    public String gender; // 0女1男

    @SerializedName("star")
    public String star; // 星数

    @SerializedName("ctime")
    public String ctime; // 创建时间

    /**
     * Lists all seven fields in order; ClassInfo.toString embeds this output.
     */
    @Override
    public String toString() {
        return "TeacherInfo{" +
                "jid='" + jid + '\'' +
                ", userRole='" + userRole + '\'' +
                ", avatar='" + avatar + '\'' +
                ", nickName='" + nickName + '\'' +
                ", gender='" + gender + '\'' +
                ", star='" + star + '\'' +
                ", ctime='" + ctime + '\'' +
                '}';
    }
}
