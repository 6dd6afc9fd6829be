/*
 * Contract for fetching a student's learning info for a room id, delivered to a Subscriber.
 */
package com.lorvelix.edu.repository;

import com.lorvelix.edu.network.result.StudentInfoResult;

import rx.Subscriber;

public interface IStudentDetailDataSource {
    void getStudentLearningInfo(String roomId, Subscriber<StudentInfoResult> subscriber);
}
