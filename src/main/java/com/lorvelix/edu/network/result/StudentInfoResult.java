/*
 * A room reply: the room's student list, the class, the room details and a WareInfo, each read
 * from its named key.
 */
package com.lorvelix.edu.network.result;

import com.lorvelix.edu.models.ClassInfo;
import com.lorvelix.edu.models.RoomInfo;
import com.lorvelix.edu.models.StudentInfo;
import com.lorvelix.edu.models.WareInfo;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StudentInfoResult extends HttpResult {
    @SerializedName("room_student_list")
    public List<StudentInfo> studentInfoList;

    @SerializedName("class_info")
    public ClassInfo classInfo;

    @SerializedName("room_info")
    public RoomInfo roomInfo;

    @SerializedName("ware_info")
    public WareInfo wareInfo;
}
