/*
 * Extends HttpResult with the list of courses found under the course_list key.
 */
package com.lorvelix.edu.models;

import com.lorvelix.edu.network.result.HttpResult;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CourseListResult extends HttpResult {

    @SerializedName("course_list")
    public List<CourseInfo> courseInfoList;
}
