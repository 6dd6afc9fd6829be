/*
 * Plays a star-award effect. Each add call places a new star image in the given container at the
 * start view's window position. Over one second it moves the star along a quadratic Bézier curve
 * to the centre of the target view, while scaling it up to three times its size and back.
 * RxPointFTypeEvaluator computes the path, ObjectAnimator applies each point through the view's
 * mPointF setter, and MyListener removes the image from the container when the animation ends.
 */
package com.lorvelix.edu.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.lorvelix.edu.R;

public class AwardStarsHandler {

    private Context mContext;
    private ViewGroup main;
    private View target;
    private int wid;
    private int hei;
    private AccelerateInterpolator interpolator;

    public AwardStarsHandler(Context context, View target, ViewGroup main) {
        this.mContext = context;
        this.target = target;
        this.main = main;
        init();
    }

    private void init() {
        // The star is twice the d_33 by d_29 dimensions, and the same wid and hei are later used
        // to centre it on the target.
        wid = mContext.getResources().getDimensionPixelSize(R.dimen.d_33);
        wid *= 2;
        hei = mContext.getResources().getDimensionPixelSize(R.dimen.d_29);
        hei *= 2;
    }

    public void add(View startView) {
        final int[] location = new int[2];
        final Rect rect = new Rect();
        startView.getLocationInWindow(location);
        target.getGlobalVisibleRect(rect);
        PointF startF = new PointF();// 起始点
        PointF endF = new PointF();// 结束点
        PointF controllF = new PointF();// 控制点

        startF.x = location[0];
        // Starts 10 pixels above the start view's top-left corner in window coordinates.
        startF.y = location[1] - 10;

        // Subtracting half the star size centres the star on the target. For example, with
        // rect.left 100, width 60 and wid 66, endF.x = 100 - 33 + 30 = 97.
        endF.x = rect.left - wid / 2 + rect.width() / 2;
        endF.y = rect.top - hei / 2 + rect.height() / 2;

        // The control point takes the end's x and the start's y, so the path leaves the start
        // moving horizontally and arrives at the target moving vertically.
        controllF.x = endF.x;
        controllF.y = startF.y;

        final RxFakeAddImageView circle = new RxFakeAddImageView(mContext);
        main.addView(circle);
        circle.setImageResource(R.mipmap.icon_star_phone_small);

        // addView has already given the star default layout params, which are edited in place
        // here.
        circle.getLayoutParams().width = wid;
        circle.getLayoutParams().height = hei;

        // The property name mPointF makes ObjectAnimator call setMPointF on RxFakeAddImageView,
        // and each value between startF and endF is produced by the Bézier evaluator.
        ObjectAnimator top = ObjectAnimator.ofObject(circle, "mPointF", new RxPointFTypeEvaluator(controllF), startF, endF);
        // The keyframes are spread evenly over the duration, so the star peaks at three times its
        // size halfway along the path.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(circle, "scaleX", new float[]{1f, 2f, 3f, 2f, 1f});
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(circle, "scaleY", new float[]{1f, 2f, 3f, 2f, 1f});

        if (interpolator == null) {
            interpolator = new AccelerateInterpolator();
        }

        // Only the movement accelerates; the scale animators keep their default interpolator.
        top.setInterpolator(interpolator);

        top.addListener(new MyListener(circle));
        AnimatorSet animSet = new AnimatorSet();

        animSet.play(top).with(scaleX).with(scaleY);
        // The duration is set on the set, so it applies to all three animators.
        animSet.setDuration(1000);
        animSet.start();
    }

    public class MyListener implements Animator.AnimatorListener {
        private RxFakeAddImageView mImageView;

        public MyListener(RxFakeAddImageView iv) {
            super();
            mImageView = iv;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {

            // Removing the star here keeps the container from collecting one finished image per
            // add call.
            main.removeView(mImageView);

        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    public class RxPointFTypeEvaluator implements TypeEvaluator<PointF> {
        PointF control;
        /**
         * One PointF is reused for every frame, so each evaluate result is overwritten by the next
         * call; the setter reads it straight away.
         */
        PointF mPointF = new PointF();

        public RxPointFTypeEvaluator(PointF controllF) {
            this.control = controllF;
        }

        @Override
        public PointF evaluate(float t, PointF startValue, PointF endValue) {
            return getBezierPoint(startValue, endValue, control, t);
        }

        // 二阶贝塞尔曲线上 t 处的点
        private PointF getBezierPoint(PointF s, PointF e, PointF c, float t) {
            // Applies (1-t)²S + 2t(1-t)C + t²E. At t = 0.5 with S.x = 0, C.x = 100 and E.x = 100,
            // this gives 0 + 50 + 25 = 75.
            mPointF.x = (1 - t) * (1 - t) * s.x + 2 * t * (1 - t) * c.x + t * t * e.x;
            mPointF.y = (1 - t) * (1 - t) * s.y + 2 * t * (1 - t) * c.y + t * t * e.y;
            return mPointF;
        }

    }

    public class RxFakeAddImageView extends androidx.appcompat.widget.AppCompatImageView {

        public RxFakeAddImageView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public RxFakeAddImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public RxFakeAddImageView(Context context) {
            super(context);
        }

        private PointF mPointF;

        /**
         * Reflective target of the mPointF animation; it moves the view by setting X and Y and
         * does not store the point.
         */
        public void setMPointF(PointF pointF) {
            setX(pointF.x);
            setY(pointF.y);
        }

        public PointF getmPointF() {
            return mPointF;
        }

        public void setmPointF(PointF mPointF) {
            setX(mPointF.x);
            setY(mPointF.y);
        }
    }
}
