/*
 * Fetches the settings through the shared service and delivers them on the main thread through
 * toSubscribe.
 */
package com.lorvelix.edu.repository.impl;

import com.lorvelix.edu.network.result.SettingResult;
import com.lorvelix.edu.repository.ISettingDataSource;

import rx.Subscriber;

public class SettingDataSourceImpl extends BaseDataSourceImpl implements ISettingDataSource {

    @Override
    public void getSettings(Subscriber<SettingResult> subscriber) {
        toSubscribe(getService().getSettings(), subscriber);
    }
}
