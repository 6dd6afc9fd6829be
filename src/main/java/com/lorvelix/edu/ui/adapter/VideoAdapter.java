/*
 * Lays out lesson videos so that every group of five adapter positions holds two video cells, at
 * offsets 1 and 3, and blank spacer views in the other three. getItemViewType picks the slot kind
 * from the position modulo five, and onBindViewHolder maps the slot back to a video index. Holders
 * fill their cell and open the video player on tap. All holders share picture size fields measured
 * once from the first laid-out cell, and each cell stays invisible until that size is known. An
 * empty video list yields a single empty-state row.
 */
package com.lorvelix.edu.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvelix.edu.R;
import com.lorvelix.edu.network.result.LessonVideoResult;
import com.lorvelix.edu.ui.activity.VideoPlayActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static final int VIEW_EMPTY = -1;
    static final int VIEW_NORMAL_LEFT = -2;
    static final int VIEW_NORMAL_RIGHT = -3;

    private Context mContext;
    private List<LessonVideoResult> videos;

    /**
     * These stay zero until the first holder's posted measure runs. After that wid is nonzero, so
     * later holders keep the first measured values.
     */
    private int wid;
    private int picWid;
    private int picHei;

    public VideoAdapter(Context context, List<LessonVideoResult> videos) {
        this.mContext = context;
        this.videos = videos;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == VIEW_EMPTY) {
            View view = inflater.inflate(R.layout.video_empty, parent, false);
            return new EmptyViewHolder(view);
        } else if (viewType == VIEW_NORMAL_LEFT || viewType == VIEW_NORMAL_RIGHT) {
            View view = inflater.inflate(R.layout.item_single_video, parent, false);
            return new VideoViewHolder(view);
        }
        return new EmptyViewHolder(new View(mContext));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoViewHolder) {
            int index = 0;
            int viewType = holder.getItemViewType();
            if (viewType == VIEW_NORMAL_LEFT) {
                // Position 6 falls in group 1 with remainder 1, so it shows index 2, and position
                // 8 shows index 3.
                index = position / 5 * 2;
            }
            if (viewType == VIEW_NORMAL_RIGHT) {
                index = position / 5 * 2 + 1;
            }
            // An index past the list occurs only in the last group when the count is odd, and that
            // cell is hidden.
            if (index < videos.size()) {
                LessonVideoResult lessonVideoResult = videos.get(index);
                ((VideoViewHolder) holder).setDatas(lessonVideoResult, index);
            } else {
                ((VideoViewHolder) holder).hideItemView();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (videos.size() <= 0) return VIEW_EMPTY;
        int remainder = position % 5;
        if (remainder == 1) {
            return VIEW_NORMAL_LEFT;
        } else if (remainder == 3) {
            return VIEW_NORMAL_RIGHT;
        } else {
            // Remainders 0, 2 and 4 return the default type 0, which onCreateViewHolder turns into
            // a bare View spacer.
            return super.getItemViewType(position);
        }
    }

    @Override
    public int getItemCount() {
        if (videos.size() <= 0) {
            return 1;
        }
        // With an even count, 4 videos give 2*3+4 = 10, which is two groups of five. With an odd
        // count, 3 videos give 1*3+5+3 = 11. The second group's right cell at position 8 maps to
        // index 3 and is hidden.
        if (videos.size() % 2 == 1) {
            return (videos.size() / 2) * 3 + 5 + videos.size();
        }
        return (videos.size() / 2) * 3 + videos.size();
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {

        private ImageView frame;
        private TextView level;
        private TextView lesson;
        private TextView time;

        private int margin;

        public VideoViewHolder(View view) {
            super(view);

            margin = view.getResources().getDimensionPixelSize(R.dimen.d_5);
            initView(view);

            // The cell stays hidden until the runnable posted by setDatas finds a measured picture
            // height.
            view.setVisibility(View.INVISIBLE);
            view.post(new Runnable() {
                @Override
                public void run() {
                    measures();
                }
            });
        }

        private void measures() {
            if (wid == 0) {
                wid = itemView.getMeasuredWidth();
                picWid = wid - margin * 2;
                // The picture width is the item width minus a margin on each side, and the height
                // is 0.6027 of that width, so a width of 500 gives 301 after truncation.
                picHei = (int) (picWid * 0.6027f);
            }
        }

        private void setparam() {
            frame.setMaxWidth(picWid);
            frame.setMaxHeight(picHei);
        }


        public void initView(View view) {
            frame = (ImageView) view.findViewById(R.id.iv_frame);
            level = (TextView) view.findViewById(R.id.tv_lesson_level);
            lesson = (TextView) view.findViewById(R.id.tv_lesson);
            time = (TextView) view.findViewById(R.id.tv_start_time);
        }

        public void setDatas(final LessonVideoResult lessonVideoResult, int position) {
            handleCourseId(lessonVideoResult);
            lesson.setText("Lesson" + lessonVideoResult.wareOrder);
            // Only the text before the first space of startTime is shown.
            time.setText(lessonVideoResult.startTime.split(" ")[0]);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on a video without a url do nothing. Otherwise an analytics event is
                    // logged with the course and ware names, and then the player starts.
                    if (lessonVideoResult == null || TextUtils.isEmpty(lessonVideoResult.url)) {
                        return;
                    }
                    MobclickAgent.onEvent(v.getContext(), "class_review_clicked", lessonVideoResult.courseName + "-" + lessonVideoResult.wareName);
                    VideoPlayActivity.start(v.getContext(), lessonVideoResult.url);
                }
            });
            // Posted so it runs after the measure posted by a new holder's constructor. If picHei
            // is still 0, the cell stays invisible. A recycled cell that hideItemView hid is shown
            // again here.
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    if (picHei > 0) {
                        setparam();
                        showItemView();
                    }
                }
            });
        }

        private void handleCourseId(LessonVideoResult lessonVideoResult) {
            // Cleared first, so a recycled cell does not keep the level of the video it showed.
            level.setText("");
            if (TextUtils.isEmpty(lessonVideoResult.courseId)) return;
            // Integer.valueOf throws NumberFormatException for a non-numeric id. An id of 100
            // shows "音标", 12 shows "P6" (12 minus 6), and 3 shows "L3".
            Integer courseId = Integer.valueOf(lessonVideoResult.courseId);
            if (courseId == 100) {
                level.setText("音标");
            } else if (courseId >= 11) {
                level.setText("P" + (courseId - 6));
            } else {
                level.setText("L" + courseId);
            }
        }



        public void showItemView() {
            itemView.setVisibility(View.VISIBLE);
        }

        public void hideItemView() {
            itemView.setVisibility(View.INVISIBLE);
        }
    }
}
