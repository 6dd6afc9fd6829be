/*
 * Holds the account, device and session data of a login, with Gson's SerializedName mapping each
 * snake_case key. Every field, role flag and times included, is a String, so checks such as the
 * one on isMain compare text rather than numbers.
 */
package com.lorvelix.edu.models;

import com.google.gson.annotations.SerializedName;

/**
 * All fields are public and mutable; any key missing from the payload leaves its field null, so
 * null-check before use.
 */
public class LoginInfo {

    // 用户jid
    @SerializedName("jid")
    public String jid;

    // 手机号
    @SerializedName("mobile")
    public String mobile;

    // 密码
    @SerializedName("pwd")
    public String pwd;

    // 设备id
    @SerializedName("deviceid")
    public String deviceId;

    // 设备名
    @SerializedName("device_name")
    public String deviceName;

    // 是否被挂起
    @SerializedName("suspend")
    public String suspend;

    // 账号类型
    @SerializedName("account_type")
    public String accountType;

    // 第三方登录的uuid
    @SerializedName("third_uuid")
    public String thirdUuid;

    // 灵芝服务器的token，认证的是xmpp的jid
    @SerializedName("server_token")
    public String serverToken;

    // tls_token
    @SerializedName("tls_token")
    public String tlsToken;

    // 是老师还是学生 0是student，1是teacher
    @SerializedName("is_main")
    public String isMain;

    // im的token
    @SerializedName("im_token")
    public String imToken;

    // 是否已经成功在灵芝上注册
    @SerializedName("im_send_ok")
    public String imSendOk;

    // 登录时间
    @SerializedName("login_time")
    public String loginTime;

    // 登录地点
    @SerializedName("login_ip")
    public String loginIp;

    // 创建时间
    @SerializedName("ctime")
    public String ctime;

    /**
     * Lists all sixteen fields in declaration order on one line, with null fields shown as null.
     */
    @Override
    public String toString() {
        return "LoginInfo{" +
                "jid='" + jid + '\'' +
                ", mobile='" + mobile + '\'' +
                ", pwd='" + pwd + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", suspend='" + suspend + '\'' +
                ", accountType='" + accountType + '\'' +
                ", thirdUuid='" + thirdUuid + '\'' +
                ", serverToken='" + serverToken + '\'' +
                ", tlsToken='" + tlsToken + '\'' +
                ", isMain='" + isMain + '\'' +
                ", imToken='" + imToken + '\'' +
                ", imSendOk='" + imSendOk + '\'' +
                ", loginTime='" + loginTime + '\'' +
                ", loginIp='" + loginIp + '\'' +
                ", ctime='" + ctime + '\'' +
                '}';
    }
}
