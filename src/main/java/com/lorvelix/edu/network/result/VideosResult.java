/*
 * A reply holding lesson videos read from review_list. toString prints that list, with each
 * element shown through LessonVideoResult's own toString.
 */
package com.lorvelix.edu.network.result;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideosResult extends HttpResult {

    @SerializedName("review_list")
    public List<LessonVideoResult> videos;

    @Override
    public String toString() {
        return "VideosResult{" +
                "videos=" + videos +
                '}';
    }
}
