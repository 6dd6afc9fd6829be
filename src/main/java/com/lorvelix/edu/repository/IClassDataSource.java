/*
 * Contract for class requests: fetching class info by id, and awarding stars either to a list of
 * students or through a star key.
 */
package com.lorvelix.edu.repository;

import com.lorvelix.edu.models.StarInfoResult;
import com.lorvelix.edu.network.result.ClassInfoResult;
import com.lorvelix.edu.network.result.HttpResult;

import java.util.List;

import rx.Subscriber;

public interface IClassDataSource {
    void getClassInfo(Subscriber<ClassInfoResult> subscriber, String classId);
    void addStar(Subscriber<HttpResult> subscriber, int roomId, List<String> studentJids, int star);
    void userAddStar(Subscriber<StarInfoResult> subscriber, int roomId, int star, String starKey);
}
