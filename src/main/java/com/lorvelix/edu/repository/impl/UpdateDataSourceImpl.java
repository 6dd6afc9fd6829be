/*
 * Sends a user-info update holding only the fields that are set. Each non-empty field of
 * UpdateUserInfo is copied under its snake_case key into a JSON body. That body is then sent
 * through the shared service.
 */
package com.lorvelix.edu.repository.impl;

import android.text.TextUtils;

import com.lorvelix.edu.models.UpdateUserInfo;
import com.lorvelix.edu.network.result.HttpResult;
import com.lorvelix.edu.repository.IUpdateDataSource;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

public class UpdateDataSourceImpl extends BaseDataSourceImpl implements IUpdateDataSource {
    @Override
    public void update(UpdateUserInfo info, Subscriber<HttpResult> subscriber) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Null or empty fields are left out rather than sent blank; for example, with only
            // nickName set to "x" the body is {"nickname":"x"}.
            if (!TextUtils.isEmpty(info.avatarCap)) {
                jsonObject.put("avatar_cap", info.avatarCap);
            }
            if (!TextUtils.isEmpty(info.avatar)) {
                jsonObject.put("avatar", info.avatar);
            }
            if (!TextUtils.isEmpty(info.nickName)) {
                jsonObject.put("nickname", info.nickName);
            }
            if (!TextUtils.isEmpty(info.gender)) {
                jsonObject.put("gender", info.gender);
            }
            if (!TextUtils.isEmpty(info.birthday)) {
                jsonObject.put("birthday", info.birthday);
            }
            if (!TextUtils.isEmpty(info.postAddress)) {
                jsonObject.put("post_address", info.postAddress);
            }
            if (!TextUtils.isEmpty(info.postUsername)) {
                jsonObject.put("post_username", info.postUsername);
            }
            if (!TextUtils.isEmpty(info.postCode)) {
                jsonObject.put("post_code", info.postCode);
            }
        } catch (JSONException e) {
            // A JSONException is only printed; the body keeps the fields added before it and is
            // still sent.
            e.printStackTrace();
        }
        // With no field set the body is {} and the request is still sent.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes());
        toSubscribe(getService().update(requestBody), subscriber);
    }
}
