/*
 * Extends HttpResult with three lists: courses, courseware, and the warm_list entries, which share
 * the WareInfo type.
 */
package com.lorvelix.edu.models;

import com.lorvelix.edu.network.result.HttpResult;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExperienceLesson extends HttpResult{

    @SerializedName("course_list")
    public List<CourseInfo> courseList;

    @SerializedName("ware_list")
    public List<WareInfo> wareList;

    @SerializedName("warm_list")
    public List<WareInfo> warmList;
}
