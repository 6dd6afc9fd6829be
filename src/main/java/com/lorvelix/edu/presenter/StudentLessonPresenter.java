/*
 * Loads course or lesson data and forwards it to an ILessonVIew. The caller names the data source
 * by class. The first call picks and keeps a CourseDataImpl, StudentLessonImpl or
 * ExperienceLessonImpl. Each call then wraps the view in a SimpleSubscriber, starts the load
 * through the kept source and returns that subscriber.
 */
package com.lorvelix.edu.presenter;

import com.lorvelix.edu.repository.ILessonDataSource;
import com.lorvelix.edu.repository.impl.CourseDataImpl;
import com.lorvelix.edu.repository.impl.ExperienceLessonImpl;
import com.lorvelix.edu.repository.impl.StudentLessonImpl;
import com.lorvelix.edu.subscriber.SimpleSubscriber;
import com.lorvelix.edu.subscriber.SubscriberOnNextListener;

public class StudentLessonPresenter<T> {

    private ILessonVIew iStudentLessonVIew;
    private ILessonDataSource iLessonDataSource;

    public StudentLessonPresenter(ILessonVIew iStudentLessonVIew) {
        this.iStudentLessonVIew = iStudentLessonVIew;
    }

    public SimpleSubscriber getLessonData(Class classes) {
        return getLessonData(null, classes);
    }

    /**
     * lessonId is passed straight to the source, and the one-argument overload sends null.
     */
    public SimpleSubscriber getLessonData(String lessonId, Class classes) {
        // The source is chosen only while none is set, so a later call with a different class
        // still uses the first source.
        if (iLessonDataSource == null) {
            // isAssignableFrom is true when classes is that type or a supertype of it. The three
            // checks run with no else, so ILessonDataSource.class matches all three and ends up
            // with ExperienceLessonImpl.
            if (classes.isAssignableFrom(CourseDataImpl.class)) {
                // 获取领学模式备课课程数据
                iLessonDataSource = new CourseDataImpl();
            }
            if (classes.isAssignableFrom(StudentLessonImpl.class)) {
                // 获取领学模式上课课件数据
                iLessonDataSource = new StudentLessonImpl();
            }
            if (classes.isAssignableFrom(ExperienceLessonImpl.class)) {
                // 获取试听模式上课课件数据
                iLessonDataSource = new ExperienceLessonImpl();
            }
        }

        SimpleSubscriber simpleSubscriber = new SimpleSubscriber(new SubscriberOnNextListener<T>() {

            @Override
            public void onNext(T t) {
                if (iStudentLessonVIew != null)
                    iStudentLessonVIew.getLessonData(t);
            }

            // On failure the view gets the int code in place of data, so getLessonData must tell
            // an Integer apart from a result. msg is dropped.
            @Override
            public void onError(int code, String msg) {
                if (iStudentLessonVIew != null)
                    iStudentLessonVIew.getLessonData(code);
            }

        });
        // On the first call, classes must be one of the three source types or a supertype of one,
        // since only those checks set iLessonDataSource.
        iLessonDataSource.getLessonData(simpleSubscriber, lessonId);
        return simpleSubscriber;
    }

}
