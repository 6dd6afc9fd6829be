/*
 * A reply carrying one course, one class and that class's student list, each parsed from its named
 * key beside the HttpResult status fields.
 */
package com.lorvelix.edu.network.result;

import com.lorvelix.edu.models.ClassInfo;
import com.lorvelix.edu.models.CourseInfo;
import com.lorvelix.edu.models.UserInfo;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ClassInfoResult extends HttpResult {

    @SerializedName("course_info")
    public CourseInfo courseInfo;

    @SerializedName("class_info")
    public ClassInfo classInfo;

    @SerializedName("class_student_list")
    public List<UserInfo> classStudentList;
}
