/*
 * Contract for fetching app information and delivering it to an RxJava Subscriber.
 */
package com.lorvelix.edu.repository;

import com.lorvelix.edu.models.AppInfo;

import rx.Subscriber;

public interface IAppInfoDataSource {

    void getAppInfo(Subscriber<AppInfo> subscriber);

}
