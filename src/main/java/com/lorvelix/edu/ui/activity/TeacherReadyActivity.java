/*
 * Shows a teacher's pre-class screen: a list of lessons or courses on the left and up to two
 * upcoming lessons on the right. `init` hides three inherited widgets and attaches a
 * `TeacherReadyAdapter` to the recycler view. `bindContentData` then asks `TeacherLessonPresenter`
 * for lesson data or course data, and the presenter answers through `getLessonData`. A
 * `TeacherLesson` result fills both the list and the right-hand cards. A `CourseListResult` fills
 * the list and puts a waiting placeholder on the right. `init` must run before any result arrives,
 * because `getRightItemVIew` borrows the adapter's date formatter.
 */
package com.lorvelix.edu.ui.activity;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.models.CourseListResult;
import com.lorvelix.edu.models.LessonsBean;
import com.lorvelix.edu.models.RoomInfo;
import com.lorvelix.edu.models.TeacherLesson;
import com.lorvelix.edu.presenter.ILessonVIew;
import com.lorvelix.edu.presenter.TeacherLessonPresenter;
import com.lorvelix.edu.ui.adapter.TeacherReadyAdapter;
import com.lorvelix.utils.SystemTool;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TeacherReadyActivity extends BaseReadyActivity implements ILessonVIew {

    /**
     * Created in `init`; `getLessonData` and `getRightItemVIew` both rely on it being non-null.
     */
    private TeacherReadyAdapter mAdapter;
    private TeacherLessonPresenter presenter;

    @Override
    public void init() {
        mIvGif.setVisibility(View.GONE);
        mTvScore.setVisibility(View.GONE);
        mIvStar.setVisibility(View.GONE);
        mAdapter = new TeacherReadyAdapter(this);
        mRecycleView.setLayoutManager(new LinearLayoutManager(this));
        mRecycleView.setAdapter(mAdapter);
        findViewById(R.id.view_line_for_teacher).setVisibility(View.VISIBLE);
    }

    @Override
    public void bindContentData() {
        presenter = new TeacherLessonPresenter(this);
        RoomInfo roominfo = DataCenter.getInstance().roomInfo;
        // When the shared room info has a non-empty `roomId`, teacher lesson data is requested;
        // otherwise, including when `roomInfo` is null, course data is requested. Either request
        // is passed to `addSubscription`.
        addSubscription((roominfo != null && !TextUtils.isEmpty(roominfo.roomId)) ? presenter.getTeacherLessonData() : presenter.getTeacherCourseData());
    }

    /**
     * Replaces whatever the right panel held with a single centred text label that has the teacher
     * icon drawn above it.
     */
    public void initRightEmpty() {
        mRightContainer.removeAllViews();
        TextView textView = new TextView(this);
        textView.setText("请等待为你排课");
        // Uses raw pixels, so the text is 36 px on every screen density.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36);
        textView.setTextColor(getResources().getColor(R.color.color_8a8a8a));
        textView.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.teacher_icon, 0, 0);
        textView.setCompoundDrawablePadding(SystemTool.dip2px(this, 5));
        textView.setGravity(Gravity.CENTER);
        // With `WRAP_CONTENT` the label takes its own size and is centred inside the frame.
        mRightContainer.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Rebuilds the right panel as a vertical column with one card per bean, in list order; an
     * empty list leaves an empty column.
     */
    public void initRightView(List<LessonsBean> data) {
        mRightContainer.removeAllViews();
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (LessonsBean bean : data) {
            View itemView = getRightItemVIew(linearLayout, bean);
            linearLayout.addView(itemView);
        }
        mRightContainer.addView(linearLayout);
    }

    /**
     * Inflates one right-panel card and fills it from the bean's class, ware and room fields.
     */
    private View getRightItemVIew(ViewGroup parent, LessonsBean bean) {
        View itemview = LayoutInflater.from(this).inflate(R.layout.ready_teacher_lesson_right_view, parent, false);
        TextView tv_time = (TextView) itemview.findViewById(R.id.tv_time_val_right);
        TextView tv_level = (TextView) itemview.findViewById(R.id.tv_level_val_right);
        TextView tv_lesson = (TextView) itemview.findViewById(R.id.tv_lesson_val_right);
        TextView tv_class = (TextView) itemview.findViewById(R.id.tv_class_val_right);
        TextView tv_student = (TextView) itemview.findViewById(R.id.tv_student_val_right);
        TextView mTvPreparr = (TextView) itemview.findViewById(R.id.tv_prepare_right);
        TextView mTvLive = (TextView) itemview.findViewById(R.id.tv_live_right);
        String time = "";
        try {
            // Changes the pattern on the adapter's shared formatter, and the pattern stays changed
            // after this method returns.
            mAdapter.dateFormat.applyPattern("yyyy-MM-dd");
            Date date = mAdapter.dateFormat.parse(bean.roomDate);
            // A room date that is today shows the today marker plus `hourTime`; any other day
            // shows the room's `startTime`. If `roomDate` fails to parse, the time label stays
            // empty.
            if (mAdapter.isToday(date)) {
                time = "（今天）" + bean.hourTime;
            } else {
                time = bean.roomInfo.startTime;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        tv_time.setText(time);
        tv_level.setText(bean.classInfo.classLevel);
        tv_lesson.setText("Lesson" + bean.wareInfo.wareOrder);
        tv_class.setText(bean.classInfo.className);
        tv_student.setText(bean.classInfo.studentCount);

        mTvLive.setEnabled(true);
        mTvPreparr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
            });
        mTvLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemview.getLayoutParams();
        // With weight 1 on every card, the cards split the column's height equally, so two cards
        // each take half.
        layoutParams.weight = 1;
        itemview.setLayoutParams(layoutParams);
        return itemview;
    }

    @Override
    public void getLessonData(Object obj) {
        if (obj instanceof TeacherLesson) {
            TeacherLesson lesson = (TeacherLesson) obj;
            mAdapter.setData(lesson.lessons);
            // Runs after the adapter is updated, so an empty result clears the list but leaves the
            // right panel as it was.
            if (lesson.lessons == null || lesson.lessons.size() <= 0) {
                return;
            }
            // Collect at most two lessons for the right-hand panel
            List<LessonsBean> data = new ArrayList<>();
            // Flattens the grouped lessons in order until two are collected. For example, groups
            // of sizes [1, 3] yield the only lesson of group 0 and then the first lesson of group
            // 1. Inner groups that are all empty leave the list empty.
            for (int i = 0; i < lesson.lessons.size(); i++) {
                List<LessonsBean> bean = lesson.lessons.get(i);
                for (int j = 0; j < bean.size(); j++) {
                    data.add(bean.get(j));
                    if (data.size() >= 2) {
                        break;
                    }
                }
                if (data.size() >= 2) {
                    break;
                }
            }
            initRightView(data);
        } else if (obj instanceof CourseListResult) {
            CourseListResult result = (CourseListResult) obj;
            mAdapter.setCourseData(result.courseInfoList);
            initRightEmpty();
        }
    }

}
