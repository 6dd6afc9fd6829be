/*
 * Holds one courseware record parsed by Gson from JSON, each public field filled from the key
 * named in its SerializedName, alongside whatever BaseWareInfo declares. It also implements
 * Serializable.
 */
package com.lorvelix.edu.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WareInfo extends BaseWareInfo implements Serializable {
    @SerializedName("course_id")
    public String courseId;

    @SerializedName("course_level_str")
    public String courseLevelStr;

    @SerializedName("review_order")
    public String review_order;

    @SerializedName("ware_order")
    public String wareOrder;

    /**
     * ctime is kept as the raw string from the reply and is not parsed into a time.
     */
    @SerializedName("ctime")
    public String ctime;

    /**
     * bg_id and ware_page are read as JSON numbers into int fields, so if the key is missing they
     * stay 0.
     */
    @SerializedName("bg_id")
    public int bgId;

    @SerializedName("ware_page")
    public int ware_page;

    @SerializedName("ware_desc")
    public String wareDesc;

    @SerializedName("ware_type")
    public String wareType;

    @SerializedName("rc4_secret")
    public String rc4Secret;

    @SerializedName("state")
    public String state;

    @SerializedName("ware_name")
    public String wareName;

    @SerializedName("experience_url")
    public String experienceUrl;

    @SerializedName("ware_id")
    public String wareId;

    // 课件压缩包地址
    @SerializedName("download_url")
    public String downloadUrl;

    // 课件的回顾地址
    @SerializedName("download_url_review")
    public String downloadUrlReview;

    // 领学模式的教学大纲文件
    @SerializedName("teacher_download_url")
    public String planUrl;
}
