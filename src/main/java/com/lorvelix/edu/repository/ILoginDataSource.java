/*
 * Contract for the login flow: requesting an auth code for a phone number, checking it, logging
 * in, logging out, and fetching user info by jid. Each call reports its result asynchronously to
 * the given Subscriber instead of returning it.
 */
package com.lorvelix.edu.repository;

import com.lorvelix.edu.network.result.CheckLoginResult;
import com.lorvelix.edu.network.result.HttpResult;
import com.lorvelix.edu.network.result.LoginResult;
import com.lorvelix.edu.network.result.UserInfoResult;

import rx.Subscriber;

public interface ILoginDataSource {

    void getAuthCode(String phone, String action, Subscriber<HttpResult> subscriber);

    void checkLogin(String authCode, String phone, String deviceId, Subscriber<CheckLoginResult> subscriber);

    void doLogin(String jid, String mobile, String cksn, String deviceId, String deviceName, String umeng, Subscriber<LoginResult> subscriber);

    void doLogout(Subscriber<HttpResult> subscriber);

    void getUserInfos(String jid, Subscriber<UserInfoResult> subscriber);
}
