/*
 * Contract for fetching settings, delivered asynchronously to a Subscriber.
 */
package com.lorvelix.edu.repository;

import com.lorvelix.edu.network.result.SettingResult;

import rx.Subscriber;

public interface ISettingDataSource {
    void getSettings(Subscriber<SettingResult> subscriber);
}
