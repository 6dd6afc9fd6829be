/*
 * Pairs a user jid and a room id with an elapsed time; the sole constructor requires all three.
 */
package com.lorvelix.edu.models;

public class OnlineDurationInfo {
    public String jid;        //jid用户唯一标识
    public long duration;     //duration是秒，前台跑表上来的
    public String roomId;     //roomId房间唯一标识

    public OnlineDurationInfo(String jid, long duration, String roomid) {
        this.jid = jid;
        this.duration = duration;
        this.roomId = roomid;
    }
}
