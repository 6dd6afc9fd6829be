/*
 * Requests app info for the android platform through the version service.
 */
package com.lorvelix.edu.repository.impl;

import com.lorvelix.edu.models.AppInfo;
import com.lorvelix.edu.network.model.HttpResultFunc;
import com.lorvelix.edu.repository.IAppInfoDataSource;

import rx.Subscriber;

public class AppInfoDataSourceImpl extends BaseDataSourceImpl implements IAppInfoDataSource {
    @Override
    public void getAppInfo(Subscriber<AppInfo> subscriber) {
        // The mapped value, not the raw response, is what toSubscribe sees and checks.
        toSubscribe(getVersionService().getAppInfo("android").map(new HttpResultFunc<AppInfo>()), subscriber);
    }
}
