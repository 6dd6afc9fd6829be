/*
 * Extends HttpResult with the single course found under the course_info key.
 */
package com.lorvelix.edu.models;

import com.lorvelix.edu.network.result.HttpResult;
import com.google.gson.annotations.SerializedName;

public class CourseInfoResult extends HttpResult {

    @SerializedName("course_info")
    public CourseInfo courseInfo;
}
