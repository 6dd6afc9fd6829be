/*
 * Backs a RecyclerView that shows one of three lists picked by a mode: scheduled lessons from
 * ApproachInfo, the wares of the first CourseInfo, or one card per CourseInfo. setData or
 * setScheduleData stores the mode, and it is returned as the view type for every position, so all
 * rows share one holder type and getItemCount counts only the list for that mode. Active scheduled
 * rows and the enjoy card's second button ask for audio and then camera permission through the
 * host PermissionActivity. Every launch starts ReviewActivity with the URL under the "reviewUrl"
 * extra.
 */
package com.lorvelix.edu.ui.adapter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.models.ApproachInfo;
import com.lorvelix.edu.models.CourseInfo;
import com.lorvelix.edu.models.WareInfo;
import com.lorvelix.edu.ui.activity.PermissionActivity;
import com.lorvelix.edu.ui.activity.ReviewActivity;
import com.lorvelix.edu.ui.view.ScoreRateView;
import com.tbruyelle.rxpermissions.Permission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class StudentReadyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each constant is used both as the adapter mode and as the view type returned for every
     * position.
     */
    public static final int MODE_SCHEDULED_LESSON = 0;
    //课程
    public static final int MODE_LESSON = 1;
    //乐园
    public static final int MODE_ENJOY_LESSON = 2;

    /**
     * One backing list per mode; only the list matching mMode is counted and bound.
     */
    private List<CourseInfo> mData = new ArrayList<>();
    private List<WareInfo> wareInfos = new ArrayList<>();
    private List<ApproachInfo> beans = new ArrayList<>();
    private Context mContext;
    private int mMode;
    private String experienceReviewUrl = "http://edu.demo.example/course/level-1/lesson-1/index.html";
    private String experienceLiveUrl = "http://edu.demo.example/course/review/level-1/lesson4.html";
    private PermissionActivity act;

    public StudentReadyAdapter(Context context) {
        mContext = context;
        // The same object as mContext, cast once, so a context that isn't a PermissionActivity
        // fails here with ClassCastException.
        act = (PermissionActivity) mContext;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Scheduled and plain lesson rows share one layout; only their holders and binding differ.
        if (viewType == MODE_LESSON) {
            view = LayoutInflater.from(mContext).inflate(R.layout.ready_stu_lesson_item_view, parent, false);
            return new LessonViewHolder(view);
        } else if (viewType == MODE_ENJOY_LESSON) {
            view = LayoutInflater.from(mContext).inflate(R.layout.ready_stu_enjoy_lesson_item_view, parent, false);
            return new EnjoyLessonViewHolder(view);
        } else if (viewType == MODE_SCHEDULED_LESSON) {
            view = LayoutInflater.from(mContext).inflate(R.layout.ready_stu_lesson_item_view, parent, false);
            return new SchLessonViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SchLessonViewHolder) {
            final SchLessonViewHolder schLessonHolder = (SchLessonViewHolder) holder;
            final ApproachInfo bean = beans.get(position);
            if (bean != null && bean.wareInfo != null) {
                schLessonHolder.tvLessonTip.setText(bean.wareInfo.wareDesc);
                schLessonHolder.tvLesson.setText("Lesson " + bean.wareInfo.review_order);
                schLessonHolder.tvMark.setText(bean.wareInfo.courseLevelStr);
                // A level label equal to this fixed string gets one color and any other gets
                // another; inactive rows then override it with gray below.
                schLessonHolder.tvMark.setTextColor("音标".equals(bean.wareInfo.courseLevelStr) ? mContext.getResources().getColor(R.color.color_0086db) : mContext.getResources().getColor(R.color.color_ec9b00));
                // Only a room state of "-1" makes the row active, with a score, a colored card and
                // a click handler; any other state, or no room info, gives a gray card. Both
                // branches set the listener, visibility and colors because a recycled holder keeps
                // whatever the last bind set.
                if (bean.roomInfo != null && "-1".equals(bean.roomInfo.roomState)) {
                    schLessonHolder.itemView.setBackgroundResource(getBackgroundId(bean.wareInfo.bgId));
                    schLessonHolder.layoutScore.setVisibility(View.VISIBLE);
                    // bean.star must parse as an int, or this throws NumberFormatException; a
                    // value of -1 is shown as 0 stars.
                    int star = Integer.valueOf(bean.star);
                    if (star == -1) star = 0;
                    schLessonHolder.rateView.setScore(star);
                    schLessonHolder.tvStar.setText(String.valueOf(star));
                    schLessonHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Audio permission comes first, then checkCamera asks for the camera;
                            // the review screen opens only when both are granted, and a denial at
                            // either step does nothing.
                            if (ContextCompat.checkSelfPermission(act, Manifest.permission.RECORD_AUDIO)
                                    != PackageManager.PERMISSION_GRANTED) {
                                act.requestPermissionEach(new Action1<Permission>() {

                                    @Override
                                    public void call(Permission permission) {
                                        if (permission.granted) {
                                            checkCamera(bean);
                                        }
                                    }
                                }, Manifest.permission.RECORD_AUDIO);
                            } else {
                                checkCamera(bean);
                            }
                        }
                    });
                    schLessonHolder.tvReview.setVisibility(View.VISIBLE);
                } else {
                    schLessonHolder.itemView.setOnClickListener(null);
                    schLessonHolder.tvReview.setVisibility(View.INVISIBLE);
                    schLessonHolder.layoutScore.setVisibility(View.GONE);
                    schLessonHolder.itemView.setBackgroundResource(R.drawable.card_gray);
                    schLessonHolder.tvMark.setTextColor(mContext.getResources().getColor(R.color.color_b8b8b8));
                }
            }

        } else if (holder instanceof EnjoyLessonViewHolder) {
            final EnjoyLessonViewHolder enjoyLessonViewHolder = (EnjoyLessonViewHolder) holder;
            // In this mode mData holds one entry per course, and every card gets the same blue
            // background.
            final CourseInfo courseInfo = mData.get(position);

            enjoyLessonViewHolder.itemView.setBackgroundResource(R.drawable.card_blue);
            if (courseInfo != null) {
                enjoyLessonViewHolder.tvLesson.setText("Level " + courseInfo.courseLevel);
                enjoyLessonViewHolder.tvTip.setText(courseInfo.descUser);
                enjoyLessonViewHolder.tvTip_1.setText(courseInfo.descTarget);
                enjoyLessonViewHolder.tvLive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first ware is read at click time, so wareList must be non-empty by
                        // then; this button opens ReviewActivity without any permission check.
                        jump("reviewUrl", courseInfo.wareList.get(0).experienceUrl);
                    }
                });
                enjoyLessonViewHolder.tvEle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Audio first, then checkAndJump asks for the camera before opening the
                        // first ware's review URL.
                        if (ContextCompat.checkSelfPermission(act, Manifest.permission.RECORD_AUDIO)
                                != PackageManager.PERMISSION_GRANTED) {
                            act.requestPermissionEach(new Action1<Permission>() {
                                @Override
                                public void call(Permission permission) {
                                    if (permission.granted) {
                                        checkAndJump("reviewUrl", courseInfo.wareList.get(0).downloadUrlReview);
                                    }
                                }
                            }, Manifest.permission.RECORD_AUDIO);
                        } else {
                            checkAndJump("reviewUrl", courseInfo.wareList.get(0).downloadUrlReview);
                        }
                    }
                });
            }
        } else if (holder instanceof LessonViewHolder) {
            final LessonViewHolder lessonViewHolder = (LessonViewHolder) holder;
            // Plain lesson rows only show text, with the label always gray, and get no click
            // listener.
            final WareInfo wareInfo = wareInfos.get(position);
            if (wareInfo != null) {
                lessonViewHolder.tvLesson.setText("Lesson " + wareInfo.review_order);
                lessonViewHolder.tvLessonTip.setText(wareInfo.wareDesc);
                lessonViewHolder.tvMark.setText(wareInfo.courseLevelStr);
                lessonViewHolder.tvMark.setTextColor(mContext.getResources().getColor(R.color.color_b8b8b8));
            }

        }
    }

    /**
     * Second step of the scheduled-row chain: once the camera is granted, it starts ReviewActivity
     * with the review URL and the room info, then stores the room id in the shared DataCenter. It
     * uses the four-argument jump, so no slide transition is set.
     */
    private void checkCamera(final ApproachInfo bean) {
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            act.requestPermissionEach(new Action1<Permission>() {
                @Override
                public void call(Permission permission) {
                    if (permission.granted) {
                        jump("reviewUrl", bean.wareInfo.downloadUrlReview, "room_info", bean.roomInfo);
                        DataCenter.getInstance().roomIdForShare = bean.roomId;
                    }
                }
            }, Manifest.permission.CAMERA);
        } else {
            jump("reviewUrl", bean.wareInfo.downloadUrlReview, "room_info", bean.roomInfo);
            DataCenter.getInstance().roomIdForShare = bean.roomId;
        }
    }


    /**
     * videoUrl and reviewUrl both need camera permission before opening, while liveUrl opens at
     * once; all three put the URL under the same "reviewUrl" extra.
     */
    public void videoUrl(String url) {
        checkAndJump("reviewUrl", url);
    }

    public void reviewUrl(String url) {
        checkAndJump("reviewUrl", url);
    }

    public void liveUrl(String url) {
        jump("reviewUrl", url);
    }

    /**
     * Checks only the camera; callers that also need audio check it first. If the camera is
     * already granted the jump happens at once, otherwise it happens from the permission callback
     * and only on grant.
     */
    private void checkAndJump(final String title, final String url) {
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            act.requestPermissionEach(new Action1<Permission>() {
                @Override
                public void call(Permission permission) {
                    if (permission.granted) {
                        jump(title, url);
                    }
                }
            }, Manifest.permission.CAMERA);
        } else {
            jump(title, url);
        }
    }

    /**
     * Starts ReviewActivity and then sets the slide transition, which has to follow startActivity
     * to apply to that launch.
     */
    private void jump(String title, String url) {
        jump(title, url, null, null);
        act.overridePendingTransition(R.anim.ani_right_in, R.anim.ani_left_out);
    }

    /**
     * The second extra is added only when tag is non-null; the title is always used as the key for
     * the URL.
     */
    private void jump(String title, String url, String tag, Serializable serializable) {
        Intent intent = new Intent(mContext, ReviewActivity.class);
        intent.putExtra(title, url);
        if (tag != null)
            intent.putExtra(tag, serializable);
        act.startActivity(intent);
    }

    public int getMode() {
        return mMode;
    }

    @Override
    public int getItemCount() {
        // A mode other than the three constants gives zero rows.
        int cnt = 0;
        switch (mMode) {
            case MODE_LESSON:
                cnt = wareInfos.size();
                break;
            case MODE_ENJOY_LESSON:
                cnt = mData.size();
                break;
            case MODE_SCHEDULED_LESSON:
                cnt = beans.size();
                break;
        }
        return cnt;
    }

    /**
     * Changes which list is counted without notifying the view, so callers must refresh it
     * themselves.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * For MODE_ENJOY_LESSON each course becomes a card, and infos must then be non-null. For any
     * other mode only the first course's wareList is copied, and a null or empty input leaves
     * wareInfos empty. beans is not touched here.
     */
    public void setData(List<CourseInfo> infos, final int mode) {
        mMode = mode;
        if (mMode == MODE_ENJOY_LESSON) {
            mData.clear();
            for (CourseInfo info : infos) {
                mData.add(info);
            }
        } else {
            wareInfos.clear();
            if (infos != null && !infos.isEmpty() && infos.get(0) != null && infos.get(0).wareList != null) {
                for (WareInfo info : infos.get(0).wareList) {
                    wareInfos.add(info);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Builds a new list that keeps only entries whose ware has a non-empty review download URL;
     * infos and each entry's wareInfo must be non-null. The caller picks the mode, so anything but
     * MODE_SCHEDULED_LESSON makes the adapter count another list.
     */
    public void setScheduleData(List<ApproachInfo> infos, final int mode) {
        mMode = mode;
        beans = new ArrayList<>();
        for (ApproachInfo info : infos) {
            if (TextUtils.isEmpty(info.wareInfo.downloadUrlReview)) {
                continue;
            }
            beans.add(info);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return mMode;
    }


    //乐园
    class EnjoyLessonViewHolder extends RecyclerView.ViewHolder {
        TextView tvLesson;
        TextView tvTip;
        TextView tvTip_1;
        TextView tvEle;
        TextView tvLive;

        public EnjoyLessonViewHolder(View itemView) {
            super(itemView);
            tvLesson = itemView.findViewById(R.id.tv_level);
            tvTip = itemView.findViewById(R.id.tv_tip);
            tvTip_1 = itemView.findViewById(R.id.tv_tip_1);
            tvEle = itemView.findViewById(R.id.tv_ele_lesson);
            tvLive = itemView.findViewById(R.id.tv_live_lesson);
        }
    }

    //课程
    class LessonViewHolder extends RecyclerView.ViewHolder {
        TextView tvLesson;
        TextView tvLessonTip;
        TextView tvReview;
        TextView tvMark;

        public LessonViewHolder(View itemView) {
            super(itemView);
            tvLesson = itemView.findViewById(R.id.tv_lesson);
            tvLessonTip = itemView.findViewById(R.id.tv_lesson_tip);
            tvReview = itemView.findViewById(R.id.tv_review);
            // Hidden when the holder is created because plain lesson rows never show the review
            // label.
            tvReview.setVisibility(View.INVISIBLE);
            tvMark = itemView.findViewById(R.id.tv_class_mark);
        }
    }

    //课表
    class SchLessonViewHolder extends RecyclerView.ViewHolder {
        TextView tvLesson;
        TextView tvLessonTip;
        TextView tvReview;
        TextView tvStar;
        TextView tvMark;
        ScoreRateView rateView;
        View layoutScore;

        public SchLessonViewHolder(View itemView) {
            super(itemView);
            tvLesson = itemView.findViewById(R.id.tv_lesson);
            tvLessonTip = itemView.findViewById(R.id.tv_lesson_tip);
            tvReview = itemView.findViewById(R.id.tv_review);
            tvStar = itemView.findViewById(R.id.tv_score);
            tvMark = itemView.findViewById(R.id.tv_class_mark);
            rateView = itemView.findViewById(R.id.view_score);
            layoutScore = itemView.findViewById(R.id.layout_score);
        }
    }

    /**
     * Maps ids 1 to 5 to card drawables; any other id falls back to card_2blue, the same as 5.
     */
    private int getBackgroundId(int id) {
        int bgId = R.drawable.card_2blue;
        switch (id) {
            case 1:
                bgId = R.drawable.card_blue;
                break;
            case 2:
                bgId = R.drawable.card_red;
                break;
            case 3:
                bgId = R.drawable.card_yellow;
                break;
            case 4:
                bgId = R.drawable.card_green;
                break;
            case 5:
                bgId = R.drawable.card_2blue;
                break;
        }
        return bgId;
    }
}
