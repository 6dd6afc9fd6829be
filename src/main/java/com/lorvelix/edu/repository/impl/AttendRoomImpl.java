/*
 * Sends an attend-room request for a room id through the shared service, and the result is
 * delivered through toSubscribe.
 */
package com.lorvelix.edu.repository.impl;

import com.lorvelix.edu.subscriber.SimpleSubscriber;

public final class AttendRoomImpl extends BaseDataSourceImpl {

    private static final String TAG = "AttendRoomImpl";

    public void attendRoom(SimpleSubscriber subscriber, String roomId) {
        toSubscribe(getService().attendRoom(roomId), subscriber);
    }
}
