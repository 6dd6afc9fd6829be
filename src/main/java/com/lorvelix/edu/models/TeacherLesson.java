/*
 * Extends HttpResult with lessons as a list of lists of LessonsBean entries.
 */
package com.lorvelix.edu.models;

import com.lorvelix.edu.network.result.HttpResult;
import com.google.gson.annotations.SerializedName;

import java.util.List;

//老师课程表
public class TeacherLesson extends HttpResult{
    @SerializedName("lessons")
    public List<List<LessonsBean>> lessons;
}
