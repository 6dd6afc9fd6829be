/*
 * Describes one class group, its schedule, seat and lesson counts, state and teacher, with Gson's
 * SerializedName mapping each snake_case key. Every scalar, counts and flags included, is a
 * String, so callers parse before any arithmetic or ordering. It is Serializable and nests a
 * Serializable TeacherInfo, so the whole object can go through Java serialization.
 */
package com.lorvelix.edu.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ClassInfo implements Serializable {

    @SerializedName("class_id")
    public String classId;

    @SerializedName("class_name")
    public String className; // 班级名称 如: MW1001

    @SerializedName("class_jid")
    public String classJid; //班级专属jid

    @SerializedName("class_time")
    public String classTime; // 班级上课时间，如周末的11点:00-12:00点:00 注：24小时制，用冒号分隔。
    // 如周六：周日：12:00-16:00 是周末班

    @SerializedName("class_level")
    public String classLevel; // 班级级别,此班属于A1

    @SerializedName("course_id")
    public String courseId;

    /**
     * Compare as text, e.g. isVip.equals("1"), since the field is a String.
     */
    @SerializedName("is_vip")
    public String isVip; // "0"是普通班  1是私教班

    @SerializedName("student_count")
    public String studentCount; // 学生人数

    /**
     * Parse both counts before checking for a full class: compared as text, "10" sorts before "5".
     */
    @SerializedName("student_count_max")
    public String studentCountMax; // 可容纳最多学生人数,班级最多可有5个学生

    /**
     * With lessonCountMax this gives progress, e.g. "4" and "16" mean four of sixteen lessons done
     * once both are parsed.
     */
    @SerializedName("lesson_count")
    public String lessonCount; // 已上课次

    @SerializedName("lesson_count_max")
    public String lessonCountMax; // 课次总数 一共有16次课，上完下一个course_id

    @SerializedName("start_time")
    public String startTime; // 上课起始时间

    @SerializedName("stop_time")
    public String stopTime; // 下课截止时间

    /**
     * Bound through the annotation, so a field rename leaves the JSON key "duration" as it is.
     */
    @SerializedName("duration")
    public String duration; // 每课次时长

    /**
     * A JSON array packed into a string, or an empty string when absent, so check for empty and
     * then parse it a second time.
     */
    @SerializedName("class_time_json")
    public String classTimeJson; // 没有就是"" 有就是一周上课时间json表(如，[{"day":"周四","start":"12:02","stop":"14:08"}{"day":"周五","start":"5:05","stop":"7:05"}])

    @SerializedName("can_enroll")
    public String canEnroll; // 该班级是否可报名

    @SerializedName("state")
    public String state; // 状态即已报名0还是已下课1

    @SerializedName("ctime")
    public String ctime; // 创建时间

    @SerializedName("mtime")
    public String mtime; // 修改时间

    @SerializedName("teacher_info")
    public TeacherInfo teacherInfo; // 老师信息

    /**
     * Prints every field and appends teacherInfo through its own toString, or null when unset.
     */
    @Override
    public String toString() {
        return "ClassInfo{" +
                "classId='" + classId + '\'' +
                ", className='" + className + '\'' +
                ", classJid='" + classJid + '\'' +
                ", classTime='" + classTime + '\'' +
                ", classLevel='" + classLevel + '\'' +
                ", courseId='" + courseId + '\'' +
                ", isVip='" + isVip + '\'' +
                ", studentCount='" + studentCount + '\'' +
                ", studentCountMax='" + studentCountMax + '\'' +
                ", lessonCount='" + lessonCount + '\'' +
                ", lessonCountMax='" + lessonCountMax + '\'' +
                ", startTime='" + startTime + '\'' +
                ", stopTime='" + stopTime + '\'' +
                ", duration='" + duration + '\'' +
                ", classTimeJson='" + classTimeJson + '\'' +
                ", canEnroll='" + canEnroll + '\'' +
                ", state='" + state + '\'' +
                ", ctime='" + ctime + '\'' +
                ", mtime='" + mtime + '\'' +
                ", teacherInfo=" + teacherInfo +
                '}';
    }
}
