/*
 * Static helpers that show or hide a View with an animation and change its visibility only when
 * the animation ends. Each show method returns at once if the view is already VISIBLE, and each
 * hide method returns at once if it is not, so repeated calls do nothing. The view is disabled
 * while it animates and re-enabled in onAnimationEnd, which also sets VISIBLE, GONE or INVISIBLE.
 * Slide variants load XML animations from R.anim, while the fade and scale variants build them in
 * code and finish through aniView. bounce plays a repeating jump, and LOADING_ANIM_ARR holds
 * loading frame resources in order.
 */
package com.lorvelix.edu.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.lorvelix.edu.R;

public class AnimationUtil {

    /**
     * Plays ani_left_in on a hidden view. The view keeps its hidden visibility until the animation
     * ends, so the switch to VISIBLE happens after startOffset plus duration. For example, an
     * offset of 100 and a duration of 300 make the view visible after about 400 ms.
     */
    public static void leftIn(final View view, long duration, int startOffset) {
        // If the view is already shown, starting again would replay the entrance on a visible
        // view, so the call is ignored.
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        Animation in = AnimationUtils.loadAnimation(view.getContext(), R.anim.ani_left_in);
        in.setDuration(duration);
        in.setStartOffset(startOffset);
        // The view stays disabled until onAnimationEnd, so clicks during the transition are
        // ignored; the end callback enables it again.
        view.setEnabled(false);
        // This overrides any interpolator the XML declares. A tension of 2.0 makes the motion pass
        // its end value and then settle back.
        in.setInterpolator(new OvershootInterpolator(2.0f));
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes only here. A second leftIn made before this runs still passes
                // the guard and starts the animation over.
                view.setVisibility(View.VISIBLE);
                view.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(in);
    }

    /**
     * Mirror of leftIn: plays ani_left_out on a visible view and sets GONE at the end, so the view
     * gives up its layout space only after it has animated out.
     */
    public static void leftOut(final View view, long duration, int startOffset) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation out = AnimationUtils.loadAnimation(view.getContext(), R.anim.ani_left_out);
        out.setDuration(duration);
        out.setStartOffset(startOffset);
        view.setEnabled(false);
        out.setInterpolator(new OvershootInterpolator(2.0f));
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                view.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(out);
    }

    /**
     * Makes the view jump with an upward step and a bouncing downward step, each 20% of the view's
     * own height, run together in one AnimationSet. time is the number of times the set is
     * started, and startOffset delays each start. Unlike the other methods, this one makes no
     * visibility check.
     */
    public static void bounce(final View view, final int time, int startOffset) {
        // Passing false lets each child keep its own interpolator, so only the downward step uses
        // BounceInterpolator.
        AnimationSet set = new AnimationSet(false);
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -0.2f);
        anim.setDuration(200);
        anim.setStartOffset(0);
        set.addAnimation(anim);
        anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0.2f);
        // BounceInterpolator makes the return step reach its end value and rebound a few times
        // before it stops.
        anim.setInterpolator(new BounceInterpolator());
        anim.setDuration(300);
        anim.setStartOffset(400);
        set.addAnimation(anim);
        set.setRepeatCount(2);
        set.setRepeatMode(Animation.RESTART);
        set.setDuration(700);
        set.setStartOffset(startOffset);
        // Restarts are counted in a listener on the downward step. For example, with time 3 the
        // first end sets times to 2 and restarts, the second end sets it to 3 and restarts, and
        // the third end finds times equal to time and stops, so the set runs three times. With
        // time 0 or 1 no listener is added and the set runs once.
        if (time > 1) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                // Per-call counter. It starts at 1 because the first run is already started below.
                int times = 1;

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (times < time) {
                        times++;
                        // The set restarts only while it is still the view's animation. If another
                        // animation was started on the view in between, the chain ends.
                        if (view.getAnimation() != null && view.getAnimation() == set) {
                            view.startAnimation(set);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        view.startAnimation(set);
    }

    /**
     * Same flow as leftIn, using ani_top_fade_in and the same overshoot interpolator.
     */
    public static void topFadeIn(final View view, long duration, int startOffset) {
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        Animation in = AnimationUtils.loadAnimation(view.getContext(), R.anim.ani_top_fade_in);
        in.setDuration(duration);
        in.setStartOffset(startOffset);
        view.setEnabled(false);
        in.setInterpolator(new OvershootInterpolator(2.0f));
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
                view.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(in);
    }

    /**
     * Mirror of topFadeIn: hides the view to GONE when ani_top_fade_out ends.
     */
    public static void topFadeOut(final View view, long duration, int startOffset) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation out = AnimationUtils.loadAnimation(view.getContext(), R.anim.ani_top_fade_out);
        out.setDuration(duration);
        out.setStartOffset(startOffset);
        view.setEnabled(false);
        out.setInterpolator(new OvershootInterpolator(2.0f));
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                view.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(out);
    }

    /**
     * Same as leftIn, using ani_right_in.
     */
    public static void rightIn(final View view, long duration, int startOffset) {
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        Animation in = AnimationUtils.loadAnimation(view.getContext(), R.anim.ani_right_in);
        in.setDuration(duration);
        in.setStartOffset(startOffset);
        view.setEnabled(false);
        in.setInterpolator(new OvershootInterpolator(2.0f));
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
                view.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(in);
    }

    /**
     * Same as leftOut, using ani_right_out.
     */
    public static void rightOut(final View view, long duration, int startOffset) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation out = AnimationUtils.loadAnimation(view.getContext(), R.anim.ani_right_out);
        out.setDuration(duration);
        out.setStartOffset(startOffset);
        view.setEnabled(false);
        out.setInterpolator(new OvershootInterpolator(2.0f));
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                view.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(out);
    }

    /**
     * Unlike the left, right and top-fade variants, topIn and topOut set no interpolator, so the
     * one declared in the XML resource applies, or the default if it declares none.
     */
    public static void topIn(final View view, long duration, int startOffset) {
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        Animation in = AnimationUtils.loadAnimation(view.getContext(), R.anim.ani_top_in);
        in.setDuration(duration);
        in.setStartOffset(startOffset);
        view.setEnabled(false);
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
                view.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(in);
    }

    public static void topOut(final View view, long duration, int startOffset) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation out = AnimationUtils.loadAnimation(view.getContext(), R.anim.ani_top_out);
        out.setDuration(duration);
        out.setStartOffset(startOffset);
        view.setEnabled(false);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                view.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(out);
    }

    /**
     * Same as topIn, using ani_bottom_in, with no interpolator override.
     */
    public static void bottomIn(final View view, long duration, int startOffset) {
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        Animation in = AnimationUtils.loadAnimation(view.getContext(), R.anim.ani_bottom_in);
        in.setDuration(duration);
        in.setStartOffset(startOffset);
        view.setEnabled(false);
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
                view.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(in);
    }

    public static void bottomOut(final View view, long duration, int startOffset) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation out = AnimationUtils.loadAnimation(view.getContext(), R.anim.ani_bottom_out);
        out.setDuration(duration);
        out.setStartOffset(startOffset);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                view.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The view is disabled after the listener is attached rather than before. The order has no
        // effect, because the listener only runs after startAnimation.
        view.setEnabled(false);
        view.startAnimation(out);
    }

    /**
     * Same guard and flow as bottomIn, using ani_bottom_fade_in.
     */
    public static void bottomFadeIn(final View view, long duration, int startOffset) {
        if (view.getVisibility() == View.VISIBLE)
            return;
        Animation in = AnimationUtils.loadAnimation(view.getContext(), R.anim.ani_bottom_fade_in);
        in.setDuration(duration);
        in.setStartOffset(startOffset);
        view.setEnabled(false);
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
                view.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(in);
    }

    /**
     * Hides the view to GONE after ani_bottom_fade_out ends, with no interpolator override.
     */
    public static void bottomFadeOut(final View view, long duration, int startOffset) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation hide = AnimationUtils.loadAnimation(view.getContext(), R.anim.ani_bottom_fade_out);
        hide.setDuration(duration);
        hide.setStartOffset(startOffset);
        view.setEnabled(false);
        hide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                view.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(hide);
    }

    /**
     * Built in code: the view fades in from alpha 0 while it shrinks from 1.5 times to its normal
     * size. aniView then applies the duration and offset and sets VISIBLE at the end, with no
     * overshoot.
     */
    public static void largeScaleFadeIn(final View view, long duration, int startOffset) {
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        AnimationSet set = new AnimationSet(false);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        // A pivot of 0.5, 0.5 relative to the view itself is its centre, so the view shrinks
        // evenly on all sides. For example, a 100 px wide view starts out drawn 150 px wide.
        ScaleAnimation scaleAnim = new ScaleAnimation(1.5f, 1f, 1.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        set.setDuration(300);
        set.addAnimation(alphaAnimation);
        set.addAnimation(scaleAnim);
        aniView(set, view, duration, startOffset, View.VISIBLE, false);
    }

    /**
     * Counterpart of largeScaleFadeIn: takes the animation from ani_large_scale_fade_out and ends
     * in GONE.
     */
    public static void largeScaleFadeOut(final View view, long duration, int startOffset) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation out = AnimationUtils.loadAnimation(view.getContext(), R.anim.ani_large_scale_fade_out);
        aniView(out, view, duration, startOffset, View.GONE, false);
    }

    /**
     * Shrinks the view to nothing while fading it out, around a pivot given as fractions of its
     * own size: (0.5, 0.5) is the centre and (1, 0) is the top-right corner. It ends in GONE, and
     * passing isScale as true makes aniView attach the overshoot interpolator.
     */
    public static void scaleOut(float pivotX, float pivotY, final View view, long duration, int startOffset) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        set.addAnimation(alphaAnimation);
        aniView(set, view, duration, startOffset, View.GONE, true);
    }

    /**
     * Reverse of scaleOut: grows the view from zero size and alpha 0 around the given pivot and
     * ends in VISIBLE.
     */
    public static void scaleIn(float pivotX, float pivotY, final View view, long duration, int startOffset) {
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        AnimationSet set  = new AnimationSet(false);
        set.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        set.addAnimation(alphaAnimation);
        aniView(set, view, duration, startOffset, View.VISIBLE, true);
    }

    /**
     * A plain alpha animation from 0 to 1, run through aniView with no overshoot.
     */
    public static void fadeIn(View view, long duration, int startOffset) {
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        aniView(alphaAnimation, view, duration, startOffset, View.VISIBLE, false);
    }

    public static void fadeOut(View view, long duration, int startOffset) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        aniView(alphaAnimation, view, duration, startOffset, View.GONE, false);
    }

    /**
     * Like fadeOut but ends in INVISIBLE, so the view keeps its layout space and the views around
     * it do not shift.
     */
    public static void fadeOutInvisible(final View view, long duration, int startOffset) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        aniView(alphaAnimation, view, duration, startOffset, View.INVISIBLE, false);
    }

    /**
     * Shared final step for the animations built in code. It applies the duration and offset,
     * disables the view and sets the target visibility when the animation ends. It makes no
     * visibility check of its own, so direct callers must do their own guarding. Any listener
     * already on the animation is replaced.
     */
    public static void aniView(Animation animation, final View view, long duration, int startOffset, final int visibility, boolean isScale) {
        animation.setDuration(duration);
        animation.setStartOffset(startOffset);
        view.setEnabled(false);
        // Only scaleIn and scaleOut pass true; for the other callers the animation's own
        // interpolator is kept.
        if (isScale) {
            animation.setInterpolator(new OvershootInterpolator(2.0f));
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // visibility is captured separately for each call, so animations on different
                // views each end in their own state.
                view.setVisibility(visibility);
                view.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    /**
     * Ninety frame resource ids in playback order: index 0 is loading0001 and index 89 is
     * loading0090.
     */
    public static int[] LOADING_ANIM_ARR = {
            R.mipmap.loading0001, R.mipmap.loading0002, R.mipmap.loading0003,
            R.mipmap.loading0004, R.mipmap.loading0005, R.mipmap.loading0006,
            R.mipmap.loading0007, R.mipmap.loading0008, R.mipmap.loading0009,
            R.mipmap.loading0010, R.mipmap.loading0011, R.mipmap.loading0012,
            R.mipmap.loading0013, R.mipmap.loading0014, R.mipmap.loading0015,
            R.mipmap.loading0016, R.mipmap.loading0017, R.mipmap.loading0018,
            R.mipmap.loading0019, R.mipmap.loading0020, R.mipmap.loading0021,
            R.mipmap.loading0022, R.mipmap.loading0023, R.mipmap.loading0024,
            R.mipmap.loading0025, R.mipmap.loading0026, R.mipmap.loading0027,
            R.mipmap.loading0028, R.mipmap.loading0029, R.mipmap.loading0030,
            R.mipmap.loading0031, R.mipmap.loading0032, R.mipmap.loading0033,
            R.mipmap.loading0034, R.mipmap.loading0035, R.mipmap.loading0036,
            R.mipmap.loading0037, R.mipmap.loading0038, R.mipmap.loading0039,
            R.mipmap.loading0040, R.mipmap.loading0041, R.mipmap.loading0042,
            R.mipmap.loading0043, R.mipmap.loading0044, R.mipmap.loading0045,
            R.mipmap.loading0046, R.mipmap.loading0047, R.mipmap.loading0048,
            R.mipmap.loading0049, R.mipmap.loading0050, R.mipmap.loading0051,
            R.mipmap.loading0052, R.mipmap.loading0053, R.mipmap.loading0054,
            R.mipmap.loading0055, R.mipmap.loading0056, R.mipmap.loading0057,
            R.mipmap.loading0058, R.mipmap.loading0059, R.mipmap.loading0060,
            R.mipmap.loading0061, R.mipmap.loading0062, R.mipmap.loading0063,
            R.mipmap.loading0064, R.mipmap.loading0065, R.mipmap.loading0066,
            R.mipmap.loading0067, R.mipmap.loading0068, R.mipmap.loading0069,
            R.mipmap.loading0070, R.mipmap.loading0071, R.mipmap.loading0072,
            R.mipmap.loading0073, R.mipmap.loading0074, R.mipmap.loading0075,
            R.mipmap.loading0076, R.mipmap.loading0077, R.mipmap.loading0078,
            R.mipmap.loading0079, R.mipmap.loading0080, R.mipmap.loading0081,
            R.mipmap.loading0082, R.mipmap.loading0083, R.mipmap.loading0084,
            R.mipmap.loading0085, R.mipmap.loading0086, R.mipmap.loading0087,
            R.mipmap.loading0088, R.mipmap.loading0089, R.mipmap.loading0090
    };
}
