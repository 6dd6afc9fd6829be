/*
 * Runs the login requests over the shared service. An auth code is requested by phone and action,
 * then checked with the phone and device id. It is then used with the jid and device details to
 * log in. Logout and the user-info lookup are plain calls. Request bodies are built as JSON
 * objects and sent as application/json bytes.
 */
package com.lorvelix.edu.repository.impl;

import com.lorvelix.edu.network.result.CheckLoginResult;
import com.lorvelix.edu.network.result.HttpResult;
import com.lorvelix.edu.network.result.LoginResult;
import com.lorvelix.edu.network.result.UserInfoResult;
import com.lorvelix.edu.repository.ILoginDataSource;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

public class LoginDataSource extends BaseDataSourceImpl implements ILoginDataSource {

    @Override
    public void getAuthCode(String phone, String action, Subscriber<HttpResult> subscriber) {
        toSubscribe(getService().getAuthCode(phone, action), subscriber);
    }

    @Override
    public void checkLogin(String authCode, String phone, String deviceId, Subscriber<CheckLoginResult> subscriber) {
        JSONObject jsonObject = new JSONObject();
        // A JSONException is only printed; the request still goes out with the fields put before
        // it.
        try {
            // The auth code is sent under the key cksn, the same key that doLogin uses for its
            // cksn argument.
            jsonObject.put("cksn", authCode);
            jsonObject.put("mobile", phone);
            jsonObject.put("deviceid", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes());

        toSubscribe(getService().checkLogin(requestBody), subscriber);
    }

    @Override
    public void doLogin(String jid, String mobile, String cksn, String deviceId, String deviceName, String umeng, Subscriber<LoginResult> subscriber) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("jid", jid);
            jsonObject.put("mobile", mobile);
            jsonObject.put("cksn", cksn);
            // deviceId and deviceName go out under the keys deviceid and device_name.
            jsonObject.put("deviceid", deviceId);
            jsonObject.put("device_name", deviceName);
            jsonObject.put("umeng", umeng);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes());

        toSubscribe(getService().doLogin(requestBody), subscriber);
    }

    @Override
    public void doLogout(Subscriber<HttpResult> subscriber) {
        toSubscribe(getService().doLogout(), subscriber);
    }

    @Override
    public void getUserInfos(String jid, Subscriber<UserInfoResult> subscriber) {
        toSubscribe(getService().getUserInfo(jid), subscriber);
    }
}
