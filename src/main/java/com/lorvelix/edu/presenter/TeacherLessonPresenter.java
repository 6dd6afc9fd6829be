/*
 * Loads a teacher's course list or lesson data and passes non-null results to an ILessonVIew. Both
 * methods share one data-source field and replace it whenever it is not the type they need. Calls
 * that alternate between them therefore build a new CourseListImpl or TeacherLessonImpl each time.
 * Each call returns the SimpleSubscriber it hands to the source.
 */
package com.lorvelix.edu.presenter;

import com.lorvelix.edu.models.CourseListResult;
import com.lorvelix.edu.models.TeacherLesson;
import com.lorvelix.edu.repository.ILessonDataSource;
import com.lorvelix.edu.repository.impl.CourseListImpl;
import com.lorvelix.edu.repository.impl.TeacherLessonImpl;
import com.lorvelix.edu.subscriber.SimpleSubscriber;
import com.lorvelix.edu.subscriber.SubscriberOnNextListener;
import com.lorvelix.log.CommonLogger;

public class TeacherLessonPresenter {
    private ILessonVIew lessonView;
    private ILessonDataSource iTeacherLessonDataSoure;

    public TeacherLessonPresenter(ILessonVIew lessonView) {
        this.lessonView = lessonView;

    }

    public SimpleSubscriber getTeacherCourseData() {
        // A new CourseListImpl is made unless the current source already is one, so repeat
        // course-list calls reuse it.
        if (iTeacherLessonDataSoure == null || !(iTeacherLessonDataSoure instanceof CourseListImpl)) {
            iTeacherLessonDataSoure = new CourseListImpl();
        }

        SimpleSubscriber simpleSubscriber = new SimpleSubscriber(new SubscriberOnNextListener<CourseListResult>() {

            @Override
            public void onNext(CourseListResult result) {
                if (result != null && lessonView != null)
                    lessonView.getLessonData(result);
            }

            // Errors from the course-list load are ignored, so the view gets no call when it
            // fails.
            @Override
            public void onError(int code, String msg) {
            }

        });

        // Neither load passes a lesson id, so null goes to the source.
        iTeacherLessonDataSoure.getLessonData(simpleSubscriber, null);
        return simpleSubscriber;
    }

    public SimpleSubscriber getTeacherLessonData() {
        if (iTeacherLessonDataSoure == null || !(iTeacherLessonDataSoure instanceof TeacherLessonImpl)) {
            iTeacherLessonDataSoure = new TeacherLessonImpl();
        }

        SimpleSubscriber simpleSubscriber = new SimpleSubscriber(new SubscriberOnNextListener<TeacherLesson>() {

            @Override
            public void onNext(TeacherLesson result) {

                if (result != null && lessonView != null)
                    lessonView.getLessonData(result);
            }

            // Lesson-load errors are only logged under this class's name, and the view is not
            // told.
            @Override
            public void onError(int code, String msg) {
                CommonLogger.e(TeacherLessonPresenter.class.getName(), msg);
            }

        });
        iTeacherLessonDataSoure.getLessonData(simpleSubscriber, null);
        return simpleSubscriber;
    }
}
