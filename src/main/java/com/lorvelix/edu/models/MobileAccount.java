/*
 * Describes one device account, jid, avatar, nickname and device identity, with Gson's
 * SerializedName mapping the Java name nickName to the key nickname.
 */
package com.lorvelix.edu.models;

import com.google.gson.annotations.SerializedName;

/**
 * 手机平板jid
 * 头像avatar
 * 头像信息avatar_cap: Base64encode后的头像的data信息
 * 昵称nickname
 * 设备id
 * 设备名name
 */
public class MobileAccount {
    @SerializedName("jid")
    public String jid;

    @SerializedName("avatar")
    public String avatar;

    @SerializedName("avatar_cap")
    public String avatarCap;

    @SerializedName("nickname")
    public String nickName;

    @SerializedName("device_id")
    public String deviceId;

    @SerializedName("device_name")
    public String deviceName;

    /**
     * Includes avatarCap in full, so the output grows with the encoded avatar's size.
     */
    @Override
    public String toString() {
        return "MobileAccount{" +
                "jid='" + jid + '\'' +
                ", avatar='" + avatar + '\'' +
                ", avatarCap='" + avatarCap + '\'' +
                ", nickName='" + nickName + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", deviceName='" + deviceName + '\'' +
                '}';
    }
}
