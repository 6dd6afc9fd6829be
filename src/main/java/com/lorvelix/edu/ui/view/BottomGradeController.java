/*
 * Builds a white bar of four grade images pinned to the bottom of a RelativeLayout and slides it
 * in and out with a translationY animation. init must run first, because it creates and attaches
 * the bar, and show and hide do nothing until then. A tap on an image maps its index to a grade,
 * passes the grade to the registered listener and then hides the bar. show measures the slide
 * distance once and hide reuses it, while the animator listener switches visibility at the start
 * of a show and at the end of a hide.
 */
package com.lorvelix.edu.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorvelix.edu.R;
import com.lorvelix.utils.SystemTool;

public class BottomGradeController {
    /**
     * Drawable selectors for the four grade buttons; the array index becomes each image's tag and
     * is later mapped to a grade value.
     */
    private int[] resArr = new int[]{R.drawable.hao_1_selector, R.drawable.hao_2_selector, R.drawable.hao_3_selector, R.drawable.hao_4_selector};
    private LinearLayout view;
    private Context context;
    private boolean isInit;
    private BottomGradeClickListener clickListener;
    /**
     * Slide distance in pixels, taken from the bar's measured height on a show and then reused by
     * every later show and hide.
     */
    private int distance;

    public BottomGradeController() {
        isInit = false;
    }


    /**
     * Sets isInit before building the view so later show and hide calls pass their guard; the bar
     * is full width, wraps its height and aligns to the parent's bottom.
     */
    public void init(RelativeLayout root) {
        isInit = true;
        this.context = root.getContext();
        view = initBottomView();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(view, params);
    }

    /**
     * The bar starts INVISIBLE, which still lets it be measured, and show reads that measured
     * height as its slide distance.
     */
    private LinearLayout initBottomView() {
        LinearLayout v = new LineConnectLayout(context);
        v.setVisibility(View.INVISIBLE);
        v.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        v.setLayoutParams(lp);


        int padding = SystemTool.dip2px(context, 4);

        for (int i = 0; i < resArr.length; i++) {
            ImageView iv = new ImageView(context);
            iv.setImageResource(resArr[i]);
            iv.setPadding(0, padding, 0, 0);
            iv.setScaleX(0.8f);
            iv.setScaleY(0.8f);
            iv.setClickable(true);
            // The tag holds the loop index so the one shared click logic can tell the four images
            // apart.
            iv.setTag(i);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    // Index to grade: 0 stays 0, 1 becomes 40, 2 becomes 70 and 3 becomes 100, so
                    // tapping the third image reports 70.
                    if (position == 1) {
                        position = 40;
                    } else if (position == 2) {
                        position = 70;
                    } else if (position == 3) {
                        position = 100;
                    }
                    if (clickListener != null)
                        clickListener.onClick(position);

                    hide();
                }
            });

            // Each image gets the same weight of 16, so spare width is split evenly across the
            // four images.
            LinearLayout.LayoutParams viewParrams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 16.0f);
            v.addView(iv, viewParrams);
        }

        return v;
    }

    public void show() {
        if (!isInit)
            return;

        // The height is read only while distance is 0, so a bar measured at 0 height is measured
        // again on the next show.
        if (distance == 0) {
            distance = view.getMeasuredHeight();
        }
        doAnim(distance, 0, true);
    }

    public void hide() {
        if (!isInit)
            return;

        // If show has never run, distance is still 0 and this animates from 0 to 0, then makes the
        // bar GONE at the end.
        doAnim(0, distance, false);
    }

    public boolean isShowing() {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Runs for 500 ms with an overshoot, so the bar bounces past its target; show is captured so
     * the shared listener knows which visibility change to make. Returns the started animator.
     */
    private ObjectAnimator doAnim(int startY, int endY, final boolean show) {
        view.clearAnimation();
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", startY, endY).setDuration(500);
        animator.setInterpolator(new OvershootInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (view.getVisibility() != View.VISIBLE && show)
                    view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (view.getVisibility() == View.VISIBLE && !show)
                    view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled animation leaves the bar GONE, whether it was showing or hiding.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
        return animator;
    }


    public void setOnItemClickListener(BottomGradeClickListener clickListener) {
        this.clickListener = clickListener;
        view.clearAnimation();
    }

    public interface BottomGradeClickListener {
        void onClick(int grade);
    }


}
