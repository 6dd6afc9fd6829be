/*
 * Lists a teacher's lessons in one of two modes: scheduled lessons grouped under date headers, or
 * course wares grouped under level headers. setData and setCourseData each set the mode and clear
 * that mode's backing list. They then rebuild it with title and content rows on an io thread and
 * call notifyDataSetChanged on the main thread. getItemCount, getItemViewType and binding all read
 * the list chosen by the current mode, and the view type picks one of three holder kinds. Date and
 * time text comes from a shared SimpleDateFormat and StringBuilder, whose pattern and contents
 * each convert call overwrites.
 */
package com.lorvelix.edu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvelix.edu.R;
import com.lorvelix.edu.models.BaseLessonBean;
import com.lorvelix.edu.models.BaseWareInfo;
import com.lorvelix.edu.models.CourseInfo;
import com.lorvelix.edu.models.LessonsBean;
import com.lorvelix.edu.models.WareInfo;
import com.lorvelix.log.CommonLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class TeacherReadyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    /**
     * Flattened schedule rows: one BaseLessonBean title per day, followed by that day's
     * LessonsBean entries, told apart by their type field.
     */
    private List<BaseLessonBean> mData = new ArrayList<>();
    /**
     * Flattened course rows: one BaseWareInfo title per course, followed by that course's WareInfo
     * entries, told apart by their type field.
     */
    private List<BaseWareInfo> mCourseData = new ArrayList<>();
    public static final int TYPE_TITLE = 1;
    public static final int TYPE_CONTENT = 2;
    /**
     * View type of a ware row in course mode, so holders made for lesson rows are never reused
     * for it.
     */
    public static final int TYPE_WARE_CONTENT = 3;
    public static final int MODE_SCHEDULE = 5;
    public static final int MODE_UNSCHEDULED = 6;
    /**
     * The converters switch this pattern between date-only and date-with-time, so each parse
     * depends on the last applyPattern call.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    private StringBuilder builder;
    private int mode;

    public TeacherReadyAdapter(Context context) {
        mContext = context;
        builder = new StringBuilder();
    }

    /**
     * Each inner list is taken as one day's lessons, and the first lesson's roomDate labels the
     * day. The notify runs only after sortData has finished on the io thread.
     */
    public void setData(List<List<LessonsBean>> data) {
        mode = MODE_SCHEDULE;
        mData.clear();
        Single.just(data)
                .observeOn(Schedulers.io())
                .map(new Func1<List<List<LessonsBean>>, Object>() {
                    @Override
                    public Object call(List<List<LessonsBean>> lists) {
                        sortData(lists);
                        return null;
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        notifyDataSetChanged();
                    }
                });
    }

    /**
     * Input [[a, b], [c]] yields title, a, b, title, c, which is five rows. The first element of
     * each inner list is read for the date, so an empty inner list throws
     * IndexOutOfBoundsException.
     */
    private void sortData(List<List<LessonsBean>> data) {
        long start = System.currentTimeMillis();
        for (int position = 0; position < data.size(); position++) {
            List<LessonsBean> lessons = data.get(position);
            BaseLessonBean lessonBean = new BaseLessonBean();
            lessonBean.roomDate = covertDate(lessons.get(0).roomDate);
            lessonBean.type = TYPE_TITLE;
            mData.add(lessonBean);

            // covertDate has just set the date-only pattern, so it must be reset here before
            // covertTime parses each start time that carries hour and minute.
            dateFormat.applyPattern("yyyy-MM-dd HH:mm");
            for (int j = 0; j < lessons.size(); j++) {
                LessonsBean lessonsBean = lessons.get(j);
                lessonsBean.type = TYPE_CONTENT;
                // hourTime stores the formatted time so that binding does not parse it again.
                lessonsBean.hourTime = covertTime(lessonsBean.roomInfo.startTime);
                mData.add(lessonsBean);
            }
        }
        CommonLogger.d("takeTime=====" + (System.currentTimeMillis() - start));
    }

    /**
     * Reuses the shared builder, so the result must be taken before the next convert call. A
     * parse failure returns an empty string.
     */
    public String covertTime(String time) {
        builder.setLength(0);
        Date date = null;
        try {
            date = dateFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            return builder.toString();
        }
        // The hour is not padded, while getTime pads the minute, so 9:05 becomes "9:05" and 14:30
        // becomes "14:30".
        builder.append(getTime(date, Calendar.HOUR_OF_DAY));
        builder.append(":");
        builder.append(getTime(date, Calendar.MINUTE));
        return builder.toString();
    }

    /**
     * Sets the date-only pattern itself and builds "M月D日" with months counted from one, appending
     * "(今天)" when the day is today. A parse failure throws before any append, so an empty string
     * is returned.
     */
    public String covertDate(String date) {
        builder.setLength(0);
        try {
            dateFormat.applyPattern("yyyy-MM-dd");
            Date day = dateFormat.parse(date);
            builder.append(getTime(day, Calendar.MONTH));
            builder.append("月");
            builder.append(getTime(day, Calendar.DAY_OF_MONTH));
            builder.append("日");
            if (isToday(day)) {
                builder.append("(今天)");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Works like setData for course lists: it clears the course rows, rebuilds them on an io
     * thread, then notifies on the main thread.
     */
    public void setCourseData(List<CourseInfo> data) {
        mode = MODE_UNSCHEDULED;
        mCourseData.clear();
        Single.just(data)
                .observeOn(Schedulers.io())
                .map(new Func1<List<CourseInfo>, Object>() {
                    @Override
                    public Object call(List<CourseInfo> courseInfoList) {
                        sortCourseData(courseInfoList);
                        return null;
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        notifyDataSetChanged();
                    }
                });
    }

    public int getMode() {
        return mode;
    }

    /**
     * Every course gets a level title even when it has no wares. For example, course A with two
     * wares and course B with none yields title, ware, ware, title. Ware rows are tagged
     * TYPE_CONTENT here, and getItemViewType maps them to TYPE_WARE_CONTENT.
     */
    private void sortCourseData(List<CourseInfo> data) {
        for (int position = 0; position < data.size(); position++) {
            CourseInfo courseInfo = data.get(position);
            BaseWareInfo info = new BaseWareInfo();
            info.courseLevel = courseInfo.courseLevel;
            info.type = TYPE_TITLE;
            mCourseData.add(info);

            if (courseInfo.wareList != null && courseInfo.wareList.size() > 0) {
                for (WareInfo wareInfo : courseInfo.wareList) {
                    wareInfo.type = TYPE_CONTENT;
                    mCourseData.add(wareInfo);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // In schedule mode TYPE_CONTENT gets the lesson layout, TYPE_WARE_CONTENT arises only for
        // course rows, and titles use the date header layout in both modes. Any other combination
        // returns null.
        if (viewType == TYPE_CONTENT && mode == MODE_SCHEDULE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.ready_tea_content_item_view, parent, false);
            return new LessonContentViewHolder(view);
        } else if (viewType == TYPE_WARE_CONTENT) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.ready_tea_unschedule_item_view, parent, false);
            return new LessonUnScheduleViewHolder(view);
        } else if (viewType == TYPE_TITLE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.ready_tea_date_item_view, parent, false);
            return new LessonDateViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class decides which list is read. The casts rely on getItemViewType having
        // matched the row's type field.
        if (holder instanceof LessonContentViewHolder) {
            LessonContentViewHolder viewHolder = (LessonContentViewHolder) holder;
            LessonsBean lessonsBean = (LessonsBean) mData.get(position);
            if (lessonsBean == null) {
                return;
            }
            if (lessonsBean.classInfo != null) {
                viewHolder.mClass.setText("班级:" + lessonsBean.classInfo.className);
                viewHolder.student.setText("学生：" + lessonsBean.classInfo.studentCount);
            }
            if (lessonsBean.wareInfo != null) {
                viewHolder.lesson.setText("课程：Lesson" + lessonsBean.wareInfo.wareOrder);
            }
            if (lessonsBean.roomInfo != null) {
                // Shows the time text cached by sortData rather than parsing roomInfo again.
                viewHolder.time.setText(lessonsBean.hourTime);
                viewHolder.live.setEnabled(lessonsBean.roomInfo.roomState.equals(0));
            }
            viewHolder.live.setEnabled(true);
            viewHolder.live.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            viewHolder.ready.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        } else if (holder instanceof LessonUnScheduleViewHolder) {
            LessonUnScheduleViewHolder viewHolder = (LessonUnScheduleViewHolder) holder;
            WareInfo wareInfo = (WareInfo) mCourseData.get(position);
            viewHolder.lesson.setText("Lesson " + wareInfo.wareOrder);
            viewHolder.desc.setText(wareInfo.wareDesc);
            viewHolder.ready.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        } else if (holder instanceof LessonDateViewHolder) {
            LessonDateViewHolder viewHolder = (LessonDateViewHolder) holder;
            // The connecting line above a header is hidden on the first row, so the timeline
            // starts at the top header.
            viewHolder.topLine.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
            if (mode == MODE_UNSCHEDULED) {
                BaseWareInfo wareInfo = mCourseData.get(position);
                viewHolder.date.setText("Lv." + wareInfo.courseLevel);
                // In course mode only the circle on the first level header is enabled.
                viewHolder.circle.setEnabled(position == 0);
            } else {
                BaseLessonBean lessonBean = mData.get(position);
                if (lessonBean != null) {
                    // Depends on the "(今天)" suffix that covertDate adds to mark today's header.
                    if (lessonBean.roomDate.contains("今天")) {
                        viewHolder.circle.setEnabled(true);
                    } else {
                        viewHolder.circle.setEnabled(false);
                    }
                    viewHolder.date.setText(lessonBean.roomDate);
                }
            }

        }
    }

    private String getTime(Date date, int calendarField) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int time = calendar.get(calendarField);
        // Calendar.MONTH is zero-based, so January's 0 prints as "1". Only minutes are padded to
        // two digits, so 5 becomes "05".
        String value = String.valueOf((calendarField == Calendar.MONTH) ? (time + 1) : time);
        if (calendarField == Calendar.MINUTE) {
            if (value.length() == 1) {
                value = "0" + value;
            }
        }
        return value;
    }

    /**
     * Both dates are read through default Calendar instances, and the same year plus the same day
     * of the year counts as today.
     */
    public boolean isToday(Date date) {
        Calendar today = Calendar.getInstance();
        today.setTime(new Date(System.currentTimeMillis()));

        Calendar day = Calendar.getInstance();
        day.setTime(date);
        if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            if (day.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        // Before either setter runs, mode is 0, which matches neither constant, so the list is
        // empty.
        if (mode == MODE_SCHEDULE) {
            return mData.size();
        } else if (mode == MODE_UNSCHEDULED) {
            return mCourseData.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Any mode other than MODE_SCHEDULE reads the course list, where content rows map to
        // TYPE_WARE_CONTENT and titles fall through to TYPE_TITLE.
        if (mode == MODE_SCHEDULE) {
            if (mData.get(position).type == TYPE_CONTENT) {
                return TYPE_CONTENT;
            }
        } else {
            if (mCourseData.get(position).type == TYPE_CONTENT) {
                return TYPE_WARE_CONTENT;
            }
        }
        return TYPE_TITLE;
    }

    class LessonContentViewHolder extends RecyclerView.ViewHolder {
        TextView time, mClass, lesson, student, ready, live;

        public LessonContentViewHolder(View itemView) {
            super(itemView);
            time = (TextView) itemView.findViewById(R.id.tv_time);
            mClass = (TextView) itemView.findViewById(R.id.tv_class);
            lesson = (TextView) itemView.findViewById(R.id.tv_lesson);
            student = (TextView) itemView.findViewById(R.id.tv_student);
            ready = (TextView) itemView.findViewById(R.id.tv_prepare);
            live = (TextView) itemView.findViewById(R.id.tv_live);
        }
    }

    class LessonUnScheduleViewHolder extends RecyclerView.ViewHolder {
        TextView lesson, ready,desc;

        public LessonUnScheduleViewHolder(View itemView) {
            super(itemView);
            lesson = (TextView) itemView.findViewById(R.id.tv_lesson);
            ready = (TextView) itemView.findViewById(R.id.tv_prepare);
            desc = (TextView) itemView.findViewById(R.id.tv_ware_desc);
        }
    }

    class LessonDateViewHolder extends RecyclerView.ViewHolder {
        ImageView circle;
        TextView date;
        View topLine;

        public LessonDateViewHolder(View itemView) {
            super(itemView);
            circle = (ImageView) itemView.findViewById(R.id.view_circle);
            date = (TextView) itemView.findViewById(R.id.tv_date);
            topLine = itemView.findViewById(R.id.top_line);
        }
    }
}
