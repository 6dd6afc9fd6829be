/*
 * Contract for sending a user-info update and reporting the server's HttpResult to a Subscriber.
 */
package com.lorvelix.edu.repository;

import com.lorvelix.edu.models.UpdateUserInfo;
import com.lorvelix.edu.network.result.HttpResult;

import rx.Subscriber;

public interface IUpdateDataSource {
    void update(UpdateUserInfo info, Subscriber<HttpResult> subscriber);
}
