/*
 * Generic contract for loading lesson data of type T; the lesson id may be null.
 */
package com.lorvelix.edu.repository;

import androidx.annotation.Nullable;

import com.lorvelix.edu.subscriber.SimpleSubscriber;

public interface ILessonDataSource<T> {

    void getLessonData(SimpleSubscriber<T> subscriber, @Nullable String lessonId);

}
