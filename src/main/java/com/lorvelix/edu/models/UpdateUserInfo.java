/*
 * Carries editable profile fields, mapped to JSON keys by Gson's SerializedName and passed between
 * Android components as a Parcelable. The Parcel constructor and writeToParcel must move the eight
 * strings in the same order, since a Parcel stores values without names.
 */
package com.lorvelix.edu.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 用户信息更新
 */
public class UpdateUserInfo implements Parcelable{
    @SerializedName("nickname")
    public String nickName;

    @SerializedName("avatar_cap")
    public String avatarCap;

    @SerializedName("avatar")
    public String avatar;

    @SerializedName("gender")
    public String gender;

    @SerializedName("birthday")
    public String birthday;

    @SerializedName("post_address")
    public String postAddress;

    @SerializedName("post_username")
    public String postUsername;

    @SerializedName("post_code")
    public String postCode;

    public UpdateUserInfo() {
    }

    /**
     * Reads avatarCap first, unlike the field declarations, to match writeToParcel; a new field
     * must go in at the same position in both methods.
     */
    protected UpdateUserInfo(Parcel in) {
        avatarCap = in.readString();
        avatar = in.readString();
        nickName = in.readString();
        gender = in.readString();
        birthday = in.readString();
        postAddress = in.readString();
        postUsername = in.readString();
        postCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(avatarCap);
        dest.writeString(avatar);
        dest.writeString(nickName);
        dest.writeString(gender);
        dest.writeString(birthday);
        dest.writeString(postAddress);
        dest.writeString(postUsername);
        dest.writeString(postCode);
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by name to rebuild instances; newArray sizes arrays for
     * typed array reads.
     */
    public static final Creator<UpdateUserInfo> CREATOR = new Creator<UpdateUserInfo>() {
        @Override
        public UpdateUserInfo createFromParcel(Parcel in) {
            return new UpdateUserInfo(in);
        }

        @Override
        public UpdateUserInfo[] newArray(int size) {
            return new UpdateUserInfo[size];
        }
    };
}
