/*
 * Groups server configuration into sections bound by their JSON keys: course limits, star rewards
 * and an official account entry.
 */
package com.lorvelix.edu.models;

import com.google.gson.annotations.SerializedName;

public class ConfigData {
    /**
     * The teacher's maximum star award, under the course key.
     */
    public class Course {
        @SerializedName("teacher_award_star_max")
        public int maxStars;
    }

    /**
     * Stars given for a review and for a share, under the star key.
     */
    public class Star {
        @SerializedName("student_review_star")
        public int reviewStar;

        @SerializedName("student_share_star")
        public int shareStar;
    }

    @SerializedName("course")
    public Course course;

    @SerializedName("star")
    public Star star;

    /**
     * The WeChat official account, under the key weixin_mp.
     */
    @SerializedName("weixin_mp")
    public WeixinMP weixinMp;

    // 微信公众号
    class WeixinMP{
        @SerializedName("account")
        public String account;   // 微信公众号账号id

        @SerializedName("name")
        public String name;   // 微信公众号名字
    }
}
