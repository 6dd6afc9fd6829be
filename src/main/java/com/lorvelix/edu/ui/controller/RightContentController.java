/*
 * Drives the right-hand panel of a class-waiting screen, which shows either an empty placeholder
 * with a child image or a lesson card with class name, weekly schedule, teacher avatar and a
 * countdown. The host builds the panel with initLessonView or updateData, then calls
 * updateTimeLeft to start a 30-second tick loop on the handler. Each tick shows the countdown or
 * "in class" state, auto-enters the live room once through the host callback, or asks the host to
 * refresh once the class window has passed. The schedule formatter and the countdown share one
 * per-thread SpannableStringBuilder and clear it before use.
 */
package com.lorvelix.edu.ui.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorvelix.edu.R;
import com.lorvelix.edu.engine.ImageEngine;
import com.lorvelix.edu.models.ClassInfo;
import com.lorvelix.log.CommonLogger;
import com.lorvelix.utils.ContextUtils;
import com.lorvelix.utils.SystemTool;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Nothing is inflated in the constructor, so a lesson view method or updateData must run before
 * any countdown or button method touches the view fields.
 */
public class RightContentController {


    private ViewGroup mContainer;

    protected View mView;

    // ui
    private TextView classNum;
    private TextView classTime;
    private TextView teacher;
    private ImageView avatar;
    private TextView lesson;
    private TextView timeLeft;
    private TextView btnLive;
    private ImageView ivChild;
    /**
     * Kept only so bitmapRelease can recycle the decoded child image.
     */
    private Bitmap bitmap;

    // lesson and countdown
    private ThreadLocal<SpannableStringBuilder> builderThreadLocal = new ThreadLocal<>();
    /**
     * Each thread gets its own formatter because SimpleDateFormat holds mutable parse state.
     */
    private ThreadLocal<SimpleDateFormat> dateFormatThreadLocal = new ThreadLocal<>();
    String lessonStr;
    /**
     * Milliseconds until class start; each tick lowers it by DEFAULT_DURATION, and it goes
     * negative once the class is running.
     */
    private long millisInFuture;

    // default count down 30s 每隔半分钟倒计时
    public static final int DEFAULT_DURATION = 30 * 1000;
    // 上课持续时长
    public static final int PER_CLASS_DURATION = DEFAULT_DURATION * 90;

    // host view callbacks
    private IRightContentView mIRightContentView;

    public RightContentController(ViewGroup container, IRightContentView rightContentView) {
        mIRightContentView = rightContentView;
        mContainer = container;
    }


    /**
     * Lazily creates one builder per thread, so getClassTimeStr and the countdown reuse the same
     * instance on the main thread.
     */
    private SpannableStringBuilder getStringBuilder() {
        if (builderThreadLocal.get() == null) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            builderThreadLocal.set(stringBuilder);
        }
        return builderThreadLocal.get();
    }

    private SimpleDateFormat getDateFormat() {
        if (dateFormatThreadLocal.get() == null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormatThreadLocal.set(simpleDateFormat);
        }
        return dateFormatThreadLocal.get();
    }

    /**
     * Replaces any lesson card with the placeholder layout and starts loading the child image into
     * it.
     */
    public void initExperienceView() {
        mContainer.removeAllViews();
        View view = LayoutInflater.from(mContainer.getContext()).inflate(R.layout.student_reday_content_right_empty_view, mContainer,false);
        ivChild = (ImageView) view.findViewById(R.id.iv_child);
        initChildIcon();
        mContainer.addView(view);
    }

    /**
     * Clears the container and inflates a fresh lesson card; the tip line stays hidden until
     * updateTimeLeft runs.
     */
    public void initLessonView() {
        mContainer.removeAllViews();
        mView = LayoutInflater.from(mContainer.getContext()).inflate(R.layout.student_reday_content_right_normal_view, mContainer,false);
        classNum = (TextView) mView.findViewById(R.id.tv_class_number);
        classTime = (TextView) mView.findViewById(R.id.tv_class_time);
        teacher = (TextView) mView.findViewById(R.id.tv_teacher_name);
        avatar = (ImageView) mView.findViewById(R.id.iv_avatar);
        lesson = (TextView) mView.findViewById(R.id.tv_lesson_tip);
        timeLeft = (TextView) mView.findViewById(R.id.tv_count_down);
        btnLive = (TextView) mView.findViewById(R.id.tv_post_live);
        lesson.setVisibility(View.GONE);
        btnLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIRightContentView != null) {
                    mIRightContentView.makeLive(true);
                }
            }
        });
        // The card starts with its text fields disabled until updateData supplies real class data.
        initViewState(false);
        mContainer.addView(mView);
    }

    /**
     * Returns early when classNum already has the requested state, so classNum's flag stands in
     * for all three fields.
     */
    private void initViewState(boolean isEnabled) {
        if (classNum.isEnabled() == isEnabled) {
            return;
        }
        classNum.setEnabled(isEnabled);
        classTime.setEnabled(isEnabled);
        teacher.setEnabled(isEnabled);
    }

    /**
     * Inflates the card on first use; a null classInfo leaves it inflated but disabled.
     */
    public void updateData(ClassInfo classInfo) {
        if (mView == null) {
            initLessonView();
        }
        if (classInfo == null) {
            return;
        }
        initViewState(true);
        classNum.setText(classInfo.className);
        classTime.setText(getClassTimeStr(classInfo.classTime));
        teacher.setText(classInfo.teacherInfo.nickName);
        avatar.setVisibility(View.VISIBLE);
        // The avatar URL is requested at 30dp square in pixels and circle-cropped to match.
        Glide.with(mContainer.getContext()).load(ImageEngine.getImageUrl(classInfo.teacherInfo.avatar, SystemTool.dip2px(mView.getContext(), 30.0F), SystemTool.dip2px(mView.getContext(), 30.0F))).apply(RequestOptions.circleCropTransform()).into(avatar);
    }

    /**
     * Turns a JSON schedule such as {"week_day_times":{"1":["09:00:00","14:30:00"]}} into "周一
     * 09:00 14:30 ", stripping seconds by cutting at the last colon.
     */
    public String getClassTimeStr(String classTimeStr) {
        if (TextUtils.isEmpty(classTimeStr)) {
            return "";
        }
        // Clears the shared builder, since the countdown also writes into it.
        getStringBuilder().clear();
        try {
            CLassTime cLassTime = new GsonBuilder().create().fromJson(classTimeStr, new TypeToken<CLassTime>() {
            }.getType());
            for (Map.Entry<String, String[]> entry : cLassTime.week_day_times.entrySet()) {
                String week = getWeekDay(entry.getKey());
                getStringBuilder().append(week + " ");
                String[] timeArr = entry.getValue();
                if (timeArr != null && timeArr.length > 0) {
                    for (int i = 0; i < timeArr.length; i++) {
                        String time = timeArr[i];
                        if (!TextUtils.isEmpty(time)) {
                            getStringBuilder().append(time.substring(0, time.lastIndexOf(":")) + " ");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonLogger.d("getClassTimeStr", "======" + getStringBuilder().toString());
        return getStringBuilder().toString();
    }

    /**
     * 获取日期转换
     */
    private String getWeekDay(String day) {
        if ("1".equals(day)) {
            return "周一";
        } else if ("2".equals(day)) {
            return "周二";
        } else if ("3".equals(day)) {
            return "周三";
        } else if ("4".equals(day)) {
            return "周四";
        } else if ("5".equals(day)) {
            return "周五";
        } else if ("6".equals(day)) {
            return "周六";
        } else if ("7".equals(day)) {
            return "周日";
        }
        return "";
    }

    /**
     * 开始倒计时
     *
     * @param start_time      （yyyy-MM-dd HH:mm:ss）
     * @param lessonInfoIndex 课程序号
     * @param tEnd            计算偏移（秒）
     */
    public void updateTimeLeft(String start_time, String lessonInfoIndex, String tEnd) {
        // Stores the lesson number for the tip text built on each tick.
        lessonStr = lessonInfoIndex;
        lesson.setVisibility(View.VISIBLE);
        try {
            long time = Long.parseLong(tEnd) * 1000;
            // Start time in epoch milliseconds minus the offset; for tEnd "60", 60,000 ms is
            // subtracted. A ParseException leaves the previous value in place.
            millisInFuture = getDateFormat().parse(start_time).getTime() - time; //计算偏移值
        } catch (ParseException e) {
        }
        // Removing pending posts before posting keeps a single tick chain running when this is
        // called again.
        handler.removeCallbacks(runnable);
        handler.post(runnable);
    }

    public void stopCountDown() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void handleStringBuilder(long millisLeft) {
        getStringBuilder().clear();
        long day = millisLeft / (24 * 60 * 60 * 1000);
        long hour = (millisLeft - day * 24 * 60 * 60 * 1000) / (60 * 60 * 1000);
        // Example: 90,061,000 ms gives 1 day (86,400,000), leaving 3,661,000 for 1 hour and 1
        // minute, i.e. "1 天 1 时 1 分".
        long min = ((millisLeft - day * 24 * 60 * 60 * 1000) - hour * (60 * 60 * 1000)) / (60 * 1000);
        // Styled spans are used only on SDK levels above LOLLIPOP; otherwise plain text is used
        // and timeLeft is set to 40px.
        if (SystemTool.getSDKVersion() > Build.VERSION_CODES.LOLLIPOP) {
            getStringBuilder().append(String.valueOf(day), new TextAppearanceSpan(mView.getContext(), R.style.style_count_down_time_font_1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//day
            getStringBuilder().append("  天  ", new TextAppearanceSpan(mView.getContext(), R.style.style_count_down_time_font), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            getStringBuilder().append(String.valueOf(hour), new TextAppearanceSpan(mView.getContext(), R.style.style_count_down_time_font_1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//hour
            getStringBuilder().append("  时  ", new TextAppearanceSpan(mView.getContext(), R.style.style_count_down_time_font), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            getStringBuilder().append(String.valueOf(min), new TextAppearanceSpan(mView.getContext(), R.style.style_count_down_time_font_1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//min
            getStringBuilder().append("  分  ", new TextAppearanceSpan(mView.getContext(), R.style.style_count_down_time_font), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            timeLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
            getStringBuilder().append(String.valueOf(day));//day
            getStringBuilder().append("  天  ");
            getStringBuilder().append(String.valueOf(hour));//hour
            getStringBuilder().append("  时  ");
            getStringBuilder().append(String.valueOf(min));//min
            getStringBuilder().append("  分  ");
        }
    }

    public boolean getBtnLiveEnable(){
        return btnLive.isEnabled();
    }

    public void setBtnLiveEnable(boolean enable){
        btnLive.setEnabled(enable);
    }

    // 自动进入相关
    private boolean isNeedActiveIn = true;
    /**
     * Setting this back to true lets the next tick inside the ten-minute or in-class window
     * auto-enter again.
     */
    public void setNeedActiveIn(boolean needActiveIn) {
        this.isNeedActiveIn = needActiveIn;
    }

    /**
     * Set to false after one refresh request so an ended class triggers refreshData only once
     * until the flag is reset.
     */
    private boolean isNeedActiveRefresh = true;
    /**
     * Runs only once per isNeedActiveIn arming: shows a toast, calls makeLive(false) after 3
     * seconds and removes queued ticks; isActiveIn picks the "ten minutes before" message over the
     * "in class" one.
     */
    private void handleActiveIn(boolean isActiveIn) {
        if (isNeedActiveIn) {
            isNeedActiveIn = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mIRightContentView.makeLive(false);
                }
            }, 3 * 1000);
            String message = "现在正在上课中，自动进入";
            if (isActiveIn) {
                message = "距离上课还有十分钟，自动进入";
            }
            Toast.makeText(ContextUtils.getContext(), message, Toast.LENGTH_SHORT).show();
            handler.removeCallbacks(runnable);
        }
    }

    public long getMillisInFuture(){
        return millisInFuture;
    }

    /**
     * Each tick first enables the live button, then chooses a state from millisInFuture.
     */
    Runnable runnable = new Runnable() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void run() {
            btnLive.setEnabled(true);
            // Example: with 45,000 ms left this branch shows 0 days 0 hours 0 minutes; the next
            // tick sees 15,000 and switches to the in-class branch.
            if (millisInFuture > DEFAULT_DURATION) { // 大于30秒时倒计时
                if (millisInFuture < 60 * 10 * 1000) { // 小于十分钟自动进入
                    handleActiveIn(true);
                }
                lesson.setText("距离Lesson" + lessonStr + "上课还有");
                handleStringBuilder(millisInFuture);
                timeLeft.setText(getStringBuilder());
                getStringBuilder().clear();
            } else if ((millisInFuture + PER_CLASS_DURATION) > 0) {// 持续上课45min
                handleActiveIn(false);
                lesson.setText("Lesson" + lessonStr);
                timeLeft.setText("上课中");
            } else {
                // Past the class window: the first such tick asks the host to refresh and stops
                // the loop without reposting; if the host is null or a refresh was already
                // requested, the flag is reset and ticking continues.
                if (mIRightContentView != null && isNeedActiveRefresh) {
                    mIRightContentView.refreshData();
                    isNeedActiveRefresh = false;
                    return;
                } else {
                    if (!isNeedActiveRefresh) {
                        isNeedActiveRefresh = true;
                    }
                }
            }
            // Counting down by the posting interval keeps millisInFuture in step with elapsed time
            // without reading the clock.
            millisInFuture -= DEFAULT_DURATION;
            handler.postDelayed(runnable, DEFAULT_DURATION);
        }
    };

    /**
     * Created at construction, so it posts to the Looper of the thread that built the controller.
     */
    public Handler handler = new Handler();

    /**
     * Decodes the raw image as RGB_565 on the io scheduler and sets it on the main thread; without
     * a placeholder view it does nothing.
     */
    public void initChildIcon() {
        if (ivChild == null) {
            return;
        }
        Single.just(true).map(new Func1<Boolean, Bitmap>() {
            @Override
            public Bitmap call(Boolean aBoolean) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                opt.inPurgeable = true;
                opt.inInputShareable = true;
                return BitmapFactory.decodeStream(mContainer.getResources().openRawResource(R.raw.img_child), null, opt);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Bitmap>() {
            @Override
            public void call(Bitmap bitmap) {
                RightContentController.this.bitmap = bitmap;
                ivChild.setImageBitmap(RightContentController.this.bitmap);
            }
        });
    }

    /**
     * The drawable is detached from the view before recycling so the view never draws a recycled
     * bitmap.
     */
    public void bitmapRelease() {
        if (ivChild != null && ivChild.getDrawable() != null) {
            Log.d("", "onDestroy recycle bitmap");
            ivChild.setImageDrawable(null);
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        System.gc();
    }

    /**
     * Gson target for the schedule JSON: weekday key to an array of "HH:mm:ss"-style times.
     */
    class CLassTime {
        public Map<String, String[]> week_day_times;
    }

    /**
     * Host callbacks: refreshData reloads class data after a class ends; makeLive receives true
     * from a button click and false from auto-entry.
     */
    public interface IRightContentView {
        void refreshData();

        void makeLive(boolean pvAction);
    }
}
