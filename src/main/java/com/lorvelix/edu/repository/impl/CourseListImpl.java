/*
 * Loads the course list through the shared service; lessonId is accepted for the interface but not
 * used in the request.
 */
package com.lorvelix.edu.repository.impl;

import com.lorvelix.edu.repository.ILessonDataSource;
import com.lorvelix.edu.subscriber.SimpleSubscriber;

public class CourseListImpl extends BaseDataSourceImpl implements ILessonDataSource {

    private static final String TAG = "CourseListImpl";

    @Override
    public void getLessonData(SimpleSubscriber subscriber, String lessonId) {
        toSubscribe(getService().getCourseListData(), subscriber);
    }

}
