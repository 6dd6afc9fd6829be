/*
 * Fills a RecyclerView with one header row followed by one row per StudentInfo. Each student row
 * shows the name, an age worked out from the birthday, a tick or cross for the last-room flag, a
 * star count and the sizes of two lesson-id lists. Position 0 is always the header, so student
 * rows read the list at position minus one and the item count is one more than the list size.
 * Tapping either count builds a PopupWindow under it that lists seven fixed lesson labels in two
 * rows and colors the labels that match that row's list; the host window stays dimmed until the
 * popup closes. Bitmaps and pixel sizes are decoded once in the constructor and shared by every
 * row.
 */
package com.lorvelix.edu.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvelix.edu.R;
import com.lorvelix.edu.models.StudentInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StudentDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * The caller's list is stored as given; rows index into it at position minus one, so later
     * changes to it show only after a notify call.
     */
    private List<StudentInfo> detailList;
    /**
     * Shared by every bound row: getImageByData picks right or wrong for each row, and remark is
     * always the note icon.
     */
    private Bitmap right;
    private Bitmap wrong;
    private Bitmap remark;
    /**
     * Pixel sizes read once from dimension resources: d_1 is the divider width, d_6 its top and
     * bottom margin, and d_10 is taken off the parent width to get the popup width.
     */
    private int d_1;
    private int d_6;
    private int d_10;

    /**
     * The context must be an Activity: StudentViewHolder and setAlpha cast it to Activity, and any
     * other context throws ClassCastException when the first row is created.
     */
    public StudentDetailAdapter(Context context, List<StudentInfo> detailList) {
        mContext = context;
        this.detailList = detailList;
        initResources();
    }

    /**
     * Decodes the three icons once, so binding a row reuses the same Bitmap instances instead of
     * decoding again for each bind.
     */
    private void initResources() {
        right = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_form_right);
        wrong = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_form_wrong);
        remark = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_remark_small);
        d_1 = (int) mContext.getResources().getDimension(R.dimen.d_1);
        d_6 = (int) mContext.getResources().getDimension(R.dimen.d_6);
        d_10 = (int) mContext.getResources().getDimension(R.dimen.d_10);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // getItemViewType returns 1 only for position 0, so only the header gets the head layout
        // and every other position gets the student row layout.
        if (viewType == 1) {
            view = LayoutInflater.from(mContext).inflate(R.layout.student_detail_head, null);
            return new HeadViewHolder(view);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.student_detail_item, null);
            return new StudentViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null) {
            return;
        }
        // The header holder has nothing to bind.
        if (holder instanceof StudentViewHolder) {
            StudentViewHolder myHolder = (StudentViewHolder) holder;
            // Position 0 is the header, so position 1 reads index 0, the first StudentInfo.
            StudentInfo infos = detailList.get(position - 1);
            myHolder.name.setText(infos.userInfo.nickName);
            myHolder.age.setText(getAgeByBirthday(infos.userInfo.birthday));
            myHolder.name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Only the exact string "1" gives the right icon; null or any other value gives the
            // wrong icon.
            myHolder.lastReview.setImageBitmap(getImageByData(infos.lastRoomIsReview));
            myHolder.star.setText(infos.userInfo.star + "");
            // The counts are shown as text, and the lists are kept on the holder so that the popup
            // built on a later click can color the matching labels; both lists must be non-null
            // here.
            myHolder.escape.setText(infos.escapeWareIds.size() + "");
            myHolder.escapeLessons = infos.escapeWareIds;
            myHolder.escapeReview.setText(infos.forgetReviewWareIds.size() + "");
            myHolder.escapeReviewLessons = infos.forgetReviewWareIds;
            myHolder.note.setText("备注");
            myHolder.addNote.setImageBitmap(remark);
        }
    }

    private Bitmap getImageByData(String flag) {
        if ("1".equals(flag))
            return right;
        else
            return wrong;
    }

    /**
     * Returns the full years between a "yyyy-MM-dd" birthday and today as text, or "0" for null,
     * empty or unparsable input.
     */
    private String getAgeByBirthday(String birthday) {
        if (TextUtils.isEmpty(birthday)) {
            return "0";
        }
        // Parses with the default locale and time zone; an input that fails to parse returns "0"
        // from the catch below.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = format.parse(birthday);
        } catch (ParseException e) {
            e.printStackTrace();
            return "0";
        }
        int yearNow;
        int monthNow;
        int dayOfMonthNow;
        int yearBirth;
        int monthBirth;
        int dayOfMonthBirth;
        Calendar cal = Calendar.getInstance();
        if (cal.before(date)) {
            throw new IllegalArgumentException("The birthDay is before Now.It's unbelievable!");
        }
        yearNow = cal.get(Calendar.YEAR);
        monthNow = cal.get(Calendar.MONTH);
        dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);
        // The same Calendar is reset to the birthday, so the current year, month and day must be
        // read before this call.
        cal.setTime(date);
        yearBirth = cal.get(Calendar.YEAR);
        monthBirth = cal.get(Calendar.MONTH);
        dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);
        // Starts from the year difference and takes one off when this year's birthday hasn't come
        // yet. With a birth year ten years back, a birthday month later than the current month
        // gives 9, and so does the same month with a later day; an earlier month, or the same
        // month with the same or an earlier day, keeps 10.
        int age = yearNow - yearBirth;
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth) age--;
            } else {
                age--;
            }
        }
        return age + "";
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header at position 0, so an empty list still shows the header.
        return detailList.size() + 1;
    }

    /**
     * Both holders call this because rows are inflated without a parent, which drops the layout
     * params of the XML root; this gives them match-parent width and wrap-content height.
     */
    private void setLayoutParam(View view) {
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(param);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 1;
        else
            return 2;
    }

    public class HeadViewHolder extends RecyclerView.ViewHolder {
        public HeadViewHolder(View itemView) {
            super(itemView);
            setLayoutParam(itemView);
        }
    }

    /**
     * Student row holder: besides its views it keeps the two lesson-id lists from the last bind,
     * the popup it last built and the cached popup width.
     */
    public class StudentViewHolder extends RecyclerView.ViewHolder {

        private final ImageView icon;
        private final TextView name;
        private final TextView age;
        private final ImageView lastReview;
        private final TextView escape;
        private final TextView escapeReview;
        private final TextView star;
        private final TextView note;
        private final ImageView addNote;
        /**
         * Replaced on every bind, so a click reads the lists of the student this row currently
         * shows.
         */
        private List<String> escapeLessons;
        public List<String> escapeReviewLessons;
        private PopupWindow pop;
        /**
         * Cast once from the adapter context and used as the context for the popup and every view
         * built for it.
         */
        private Activity act;
        /**
         * Zero means not measured yet; the first click on either count fills it and later clicks
         * reuse it.
         */
        private int maxWidth = 0;

        public StudentViewHolder(View itemView) {
            super(itemView);
            setLayoutParam(itemView);
            act = (Activity) mContext;
            icon = itemView.findViewById(R.id.iv_detail_icon);
            name = itemView.findViewById(R.id.tv_detail_name);
            age = itemView.findViewById(R.id.tv_detail_age);
            lastReview = itemView.findViewById(R.id.iv_detail_last_review);
            escape = itemView.findViewById(R.id.tv_detail_escape);
            escapeReview = itemView.findViewById(R.id.tv_detail_escape_review);
            star = itemView.findViewById(R.id.tv_detail_star);
            note = itemView.findViewById(R.id.tv_detail_note);
            addNote = itemView.findViewById(R.id.iv_detail_note_icon);
            // The fixed labels that every popup shows; setColor highlights a label when it
            // contains an id from the tapped list.
            final String[] items = {"Lesson 1", "Lesson 2", "Lesson 3", "Lesson 4", "Lesson 5", "Lesson 6", "Lesson 7"};
            escape.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (maxWidth == 0) {
                        // Measures the row's parent with unspecified size specs and keeps its
                        // width minus d_10 as the popup width; for example, a measured width of
                        // 1060 with d_10 of 20 gives 1040.
                        View parent = (View) itemView.getParent();
                        parent.measure(0, 0);
                        maxWidth = parent.getMeasuredWidth() - d_10;
                    }
                    createPopAndShow(escapeLessons, escape, R.drawable.tooltip_arrow_up, items);
                }
            });
            escapeReview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (maxWidth == 0) {
                        View parent = (View) itemView.getParent();
                        parent.measure(0, 0);
                        maxWidth = parent.getMeasuredWidth() - d_10;
                    }
                    createPopAndShow(escapeReviewLessons, escapeReview, R.drawable.tooltip_arrow_up2, items);
                }
            });
        }

        /**
         * Builds a new focusable PopupWindow on each call, dims the Activity window to 0.2 alpha,
         * and shows the popup centered across the anchor, two thirds of the anchor's height below
         * its top.
         */
        private void createPopAndShow(List<String> escapeLessons, final View anchor, int resId, String... items) {
            pop = new PopupWindow(act);
            pop.setBackgroundDrawable(null);
            LinearLayout layout = createContentView(escapeLessons, resId, items);
            pop.setContentView(layout);
            setAlpha(0.2f);
            pop.setFocusable(true);
            // Restores full window alpha whenever the popup closes, so the dimming never outlives
            // it.
            pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    pop.dismiss();
                    setAlpha(1.0f);
                }
            });
            // The content is measured before showing so its width can be used to center the popup
            // on the anchor.
            layout.measure(0, 0);
            int donw = anchor.getMeasuredHeight() * 2 / 3;
            int measuredWidth = layout.getMeasuredWidth();
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            // Centers the popup on the anchor: an anchor at screen x 300 that is 100 wide, with a
            // popup 400 wide, gives x = 300 + 50 - 200 = 150. For y, an anchor 60 high adds 40 to
            // its screen top.
            int x = location[0] + anchor.getMeasuredWidth() / 2 - measuredWidth / 2;
            int y = location[1] + donw;
            pop.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, x, y);
        }

        @NonNull
        private LinearLayout createContentView(List<String> escapeLessons, int resId, String... items) {
            // An outer vertical layout with the arrow background holds two horizontal rows; with
            // seven items the first row takes indices 0 to 4 and the second takes 5 and 6.
            LinearLayout layout = createLayout(resId, LinearLayout.VERTICAL);
            LinearLayout layout0 = createBaseLayout(LinearLayout.HORIZONTAL);
            LinearLayout layout1 = null;
            for (int i = 0; i < items.length; i++) {
                String item = items[i];
                if (i < 5) {
                    // Index 4 is the first row's last item, so it gets no divider after it.
                    addChild(escapeLessons, layout0, i, 4, item);
                } else {
                    if (layout1 == null)
                        layout1 = createBaseLayout(LinearLayout.HORIZONTAL);
                    // The last index of the array closes the second row, so with seven items only
                    // index 5 gets a divider after it.
                    addChild(escapeLessons, layout1, i, items.length - 1, item);
                }
            }
            layout.addView(layout0);
            layout.addView(layout1);
            return layout;
        }

        /**
         * Adds the item text and then a divider, unless i equals lastIndex, the index of the row's
         * last item.
         */
        private void addChild(List<String> escapeLessons, LinearLayout layout, int i, int lastIndex, String item) {
            TextView textView = createTextView(escapeLessons, act, item);
            layout.addView(textView);
            if (i != lastIndex) {
                TextView text = createLine(act);
                layout.addView(text);
                // Must come after addView, which gives the divider the LinearLayout.LayoutParams
                // that addLayoutParam casts and edits.
                addLayoutParam(text);
            }
        }

        @NonNull
        private LinearLayout createBaseLayout(int orientation) {
            LinearLayout layout = new LinearLayout(act);
            layout.setOrientation(orientation);
            // Every layout in the popup, the outer one and both rows, takes maxWidth, so the width
            // must be measured before the content is built, which the click handlers do first.
            layout.setLayoutParams(new ViewGroup.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            return layout;
        }

        @NonNull
        private LinearLayout createLayout(int resId, int orientation) {
            LinearLayout layout = createBaseLayout(orientation);
            layout.setBackgroundResource(resId);
            return layout;
        }

        @NonNull
        private TextView createTextView(List<String> escapeLessons, Activity act, String item) {
            TextView textView = (TextView) LayoutInflater.from(act).inflate(R.layout.textview, null);
            Resources resources = act.getResources();
            setColor(escapeLessons, resources, textView, item);
            textView.setText(item);
            // maxWidth plus d_10 gives back the measured parent width, which is split by 5.2; for
            // example, 1060 / 5.2 gives 203 px per label, so five labels take 1015 of a 1040 row
            // and leave the rest for dividers.
            textView.setWidth((int) ((maxWidth + d_10) / 5.2));
            return textView;
        }

        private void setColor(List<String> escapeLessons, Resources resources, TextView textView, String text) {
            // A label takes the highlight color if its text contains any id in the list; for
            // example, an id of "3" colors "Lesson 3". Each label is freshly inflated, so labels
            // that match nothing keep the layout's own color.
            for (int index = escapeLessons.size() - 1; index >= 0; index--) {
                String s = escapeLessons.get(index);
                if (text.contains(s))
                    textView.setTextColor(resources.getColor(R.color.color_ff2352));
            }
        }

        private TextView createLine(Activity act) {
            TextView text = new TextView(act);
            text.setBackgroundColor(act.getResources().getColor(R.color.color_f2f2f2));
            return text;
        }

        /**
         * Edits the params in place into a d_1-wide, full-height bar with d_6 above and below,
         * which makes a thin vertical divider between labels.
         */
        private void addLayoutParam(View item) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) item.getLayoutParams();
            params.width = d_1;
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            params.topMargin = d_6;
            params.bottomMargin = d_6;
        }

        /**
         * Changes the alpha of the whole host Activity window, not just the popup: 0.2 while a
         * popup is open and 1.0 once it closes.
         */
        private void setAlpha(float alpha) {
            Activity act1 = (Activity) mContext;
            WindowManager.LayoutParams params = act1.getWindow().getAttributes();
            params.alpha = alpha;
            act1.getWindow().setAttributes(params);
        }
    }
}
