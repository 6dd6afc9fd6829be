/*
 * Fetches a student's learning info for a room id through the shared service, and the result is
 * delivered through toSubscribe.
 */
package com.lorvelix.edu.repository.impl;

import com.lorvelix.edu.network.result.StudentInfoResult;
import com.lorvelix.edu.repository.IStudentDetailDataSource;

import rx.Subscriber;

public class StudentDetailDataImpl extends BaseDataSourceImpl implements IStudentDetailDataSource {
    @Override
    public void getStudentLearningInfo(String roomId, Subscriber<StudentInfoResult> subscriber) {
        toSubscribe(getService().getStudentLearningInfo(roomId), subscriber);
    }
}
