/*
 * Loads experience lesson data through the shared service; the lessonId argument is ignored, so
 * every call makes the same request.
 */
package com.lorvelix.edu.repository.impl;

import com.lorvelix.edu.repository.ILessonDataSource;
import com.lorvelix.edu.subscriber.SimpleSubscriber;

public final class ExperienceLessonImpl extends BaseDataSourceImpl implements ILessonDataSource {

    private static final String TAG = "ExperienceLessonImpl";

    @Override
    public void getLessonData(SimpleSubscriber subscriber, String lessonId) {
        toSubscribe(getService().getExperienceLessonData(), subscriber);
    }

}
