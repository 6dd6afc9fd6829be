/*
 * The callback the presenters use to pass loaded lesson data, or an error code, to a view.
 */
package com.lorvelix.edu.presenter;

public interface ILessonVIew<T> {
    void getLessonData(T data);
}
