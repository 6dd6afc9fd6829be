/*
 * Draws an animated recording indicator. start() plays a timed intro: a white disc grows, then a
 * blue disc grows, then two bitmaps slide down. After the intro, a timer task keeps redrawing
 * contracting rings and rocks the upper bitmap back and forth. Every stage shares the progress and
 * isDraw* fields: the animators and the timer write them, and onDraw reads them. stop() cancels
 * the timer task and resets those fields, so the next draw shows nothing. onMeasure supplies the
 * sizes and onLayout builds the arc rectangle, both before drawing; if a show time is set, a red
 * arc then sweeps a full circle over that time.
 */
package com.lorvelix.edu.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.lorvelix.edu.R;

import java.util.Timer;
import java.util.TimerTask;

public class VoiceView extends View {
    /**
     * Scale from 0 to 1, applied to half the width to get the white disc radius; blueProcess below
     * works the same way for the blue disc.
     */
    private float whiteProcess = 0;
    private float blueProcess = 0;
    /**
     * Top y of the swinging bitmap in pixels, capped near baseBottom. voiceProcess follows the
     * same slide up to voiceBottom, and onDraw compares it with oldValue to tell whether the slide
     * is still moving.
     */
    private float baseProcess = 0;
    private float voiceProcess = 0;
    /**
     * Ring scale: it starts at 1 and drops by 0.01 on every draw while the rings show.
     */
    private float waveProcess = 1;
    /**
     * Sweep of the red arc in degrees, from 0 to 360.
     */
    private int arcProcess = 0;

    private boolean isDrawWhite = false;
    private boolean isDrawBlue = false;
    private boolean isDrawBit = false;
    private boolean isDrawWave = false;
    private boolean isDrawArc = false;

    /**
     * Rotation of the swing bitmap in degrees, kept between -maxDegree and maxDegree; decreasing
     * holds the current direction.
     */
    private float degree = 0;
    private float maxDegree = 8;
    private boolean decreasing = true;
    private boolean isStart = false;
    /**
     * voiceProcess as of the previous draw; the value -1 makes the first frame take the unrotated
     * branch.
     */
    private float oldValue = -1;

    private Paint wavePaint, whitePaint, bluePaint, redPaint;
    private Paint bitmapPaint;
    private Matrix matrix;

    private int width, height, radius, pixelSize;
    private int baseBottom, voiceBottom, baseLeft, rotateBottom;
    private Bitmap base, swing;


    private AnimatorListenerAdapter mListener;

    private RectF mRectF;

    /**
     * Length of the red arc sweep in milliseconds; 0 means no arc is shown.
     */
    private int showVoiceTime;

    public VoiceView(Context context) {
        super(context);
        init();
    }

    public VoiceView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VoiceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        // Uses a software layer, so this view is drawn on the CPU.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        base = BitmapFactory.decodeResource(getResources(), R.mipmap.voice_base);
        swing = BitmapFactory.decodeResource(getResources(), R.mipmap.voice_swing);
        // Shrinks both bitmaps to 1/2.5 of their decoded size, e.g. 250x100 becomes 100x40;
        // baseLeft and rotateBottom are measured from these scaled sizes.
        base = Bitmap.createScaledBitmap(base, (int) (base.getWidth() / 2.5), (int) (base.getHeight() / 2.5), true);
        swing = Bitmap.createScaledBitmap(swing, (int) (swing.getWidth() / 2.5), (int) (swing.getHeight() / 2.5), true);
        matrix = new Matrix();
        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);
        wavePaint.setFilterBitmap(true);
        wavePaint.setStyle(Paint.Style.STROKE);
        // pixelSize is the ring stroke width and also the margin: radius subtracts it, the blue
        // disc stops 2*pixelSize short, and the arc rectangle is inset by 5/12 of it.
        pixelSize = getResources().getDimensionPixelSize(R.dimen.d_8);
        wavePaint.setStrokeWidth(pixelSize);
        wavePaint.setColor(getResources().getColor(R.color.color_alpha_60_ffffff));

        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(Color.WHITE);

        bluePaint = new Paint();
        bluePaint.setAntiAlias(true);
        bluePaint.setStyle(Paint.Style.FILL);
        bluePaint.setColor(getResources().getColor(R.color.light_blue));

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redPaint.setAntiAlias(true);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.d_6));
        redPaint.setColor(getResources().getColor(android.R.color.holo_red_light));
    }

    /**
     * isStart is set before the animation runs, so onDraw and the intro's end listener both treat
     * the view as running.
     */
    public void start() {
        isStart = true;
        showAnim();
    }

    public void stop() {
        // Only the rocking task is cancelled here; reset() then clears every stage flag and
        // progress value.
        if (playTask != null) playTask.cancel();
        reset();
    }

    private void reset() {
        isStart = false;
        whiteProcess = 0;
        blueProcess = 0;
        baseProcess = 0;
        voiceProcess = 0;
        waveProcess = 1;
        arcProcess = 0;

        isDrawWhite = false;
        isDrawBlue = false;
        isDrawBit = false;
        isDrawWave = false;
        isDrawArc = false;

        decreasing = true;
        degree = 0;
        oldValue = -1;
        // Clears the translation and rotation left from the last rocking frame.
        matrix.reset();
    }

    public void setShowVoiceTime(int showVoiceTime) {
        this.showVoiceTime = showVoiceTime;
    }

    public void setAnimatorListenerAdapter(AnimatorListenerAdapter mListener) {
        this.mListener = mListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sets the draw filter once per canvas, turning on antialiasing and bitmap filtering for
        // every draw.
        if (canvas.getDrawFilter() == null) {
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        }
        if (!isStart) return;
        if (isDrawWhite) {
            // Example: width 400 and whiteProcess 0.5 give a disc of radius 100 at the centre.
            canvas.drawCircle(width / 2, height / 2, (width / 2) * whiteProcess, whitePaint);
        }

        if (isDrawBlue) {
            canvas.drawCircle(width / 2, height / 2, (width / 2) * blueProcess, bluePaint);
        }

        // The base bitmap stays fixed at voiceBottom. While voiceProcess is still changing between
        // frames (the intro slide), the swing is drawn upright at baseProcess. Once it stops
        // changing, the swing is drawn through the matrix, rotated by degree about a pivot at the
        // horizontal centre, rotateBottom below its top.
        if (isDrawBit) {
            canvas.drawBitmap(base, baseLeft, voiceBottom, bitmapPaint);
            if (oldValue != voiceProcess) {
                canvas.drawBitmap(swing, baseLeft, baseProcess, bitmapPaint);
                oldValue = voiceProcess;
            } else {
                matrix.setTranslate(baseLeft, baseProcess);
                matrix.postRotate(degree, width / 2, baseProcess + rotateBottom);
                canvas.drawBitmap(swing, matrix, bitmapPaint);
            }
        }

        if (isDrawWave) {
            // When the scale runs out, it restarts at 0.5. Example: with radius 384, the first
            // ring shrinks from radius 192; at or below 0.5, a second ring 96 px larger is also
            // drawn, so two staggered rings contract together.
            if (waveProcess <= 0) {
                waveProcess = 0.5f;
            }
            canvas.drawCircle(width / 2, height / 2, (radius / 2) * waveProcess, wavePaint);
            if (waveProcess <= 0.5) {
                canvas.drawCircle(width / 2, height / 2, (radius / 2) * (waveProcess + 0.5f), wavePaint);
            }
            // Changes once per draw, so the ring speed follows how often the timer task requests
            // redraws.
            waveProcess = (float) (waveProcess-0.01);
        }

        if (isDrawArc) {
            // Starts at -90, the top of the circle, and sweeps clockwise by arcProcess.
            canvas.drawArc(mRectF, -90, arcProcess, false, redPaint);
        }
    }

    /**
     * The three animators share one value scale, so the single updateListener can tell the stage
     * from the value alone. Values 0–100 drive the white disc over 300 ms, 100–200 the blue disc
     * over 300 ms, and 200–300 the slide over 800 ms. They play one after another.
     */
    private void showAnim() {
        ValueAnimator whiteAnimator = ValueAnimator.ofInt(0, 100).setDuration(300);
        ValueAnimator blueAnimator = ValueAnimator.ofInt(100, 200).setDuration(300);
        ValueAnimator voiceAnimator = ValueAnimator.ofInt(200, 300).setDuration(800);

        whiteAnimator.addUpdateListener(updateListener);
        blueAnimator.addUpdateListener(updateListener);
        voiceAnimator.addUpdateListener(updateListener);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(whiteAnimator).before(blueAnimator);
        animatorSet.play(blueAnimator).before(voiceAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // stop() during the intro leaves the view stopped.
                if (!isStart) return;
                startCalculate();
                // Maps 0–100 over showVoiceTime to degrees, e.g. 25 becomes 90; mListener receives
                // this animator's lifecycle events, including its end.
                if (showVoiceTime != 0) {
                    ValueAnimator animator = ValueAnimator.ofInt(0, 100).setDuration(showVoiceTime);
                    animator.addListener(mListener);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = Float.valueOf(String.valueOf(animation.getAnimatedValue()));
                            arcProcess = (int) (value / 100f * 360);
                            isDrawArc = true;
                        }
                    });
                    animator.start();
                }
            }
        });
        animatorSet.start();
    }

    ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = Float.valueOf(String.valueOf(animation.getAnimatedValue()));
            if (value < 100) {
                whiteProcess = value / 100f;
                isDrawWhite = true;
            } else if (value < 200) {
                whiteProcess = 1;
                isDrawBlue = true;
                // Growth stops once the disc nears the edge. Example: height 400 and pixelSize 16
                // give a limit of 368, so updates stop once blueProcess reaches 0.92.
                if (height * blueProcess < height - 2 * pixelSize) {
                    blueProcess = (value - 100) / 100f;
                }
            } else if (value < 500) {
                isDrawBit = true;
                // Only the range 200–300 ever reaches here, so progress tops out at 1/3. Example:
                // height 420 and value 250 give 70 px, with voiceProcess capped near voiceBottom
                // 84 and baseProcess near baseBottom 60.
                float progress = (value - 200) / 300f;
                if (voiceProcess < voiceBottom) {
                    voiceProcess = height * progress;
                    if (baseProcess < baseBottom) {
                        baseProcess = height * progress;
                    }
                }
            }
            // postInvalidate queues a redraw and can be called from any thread.
            postInvalidate();
        }
    };

    /**
     * One background timer thread runs every playTask; the task then changes view fields from that
     * thread.
     */
    Timer timer = new Timer();
    private TimerTask playTask = null;

    /**
     * Cancels any earlier task first, so only one task drives the rocking. Every 5 ms run requests
     * a redraw, and every second run moves degree, i.e. 0.5 degrees per 10 ms.
     */
    private void startCalculate() {
        if (playTask != null) playTask.cancel();
        playTask = new TimerTask() {
            boolean state = false;

            @Override
            public void run() {
                isDrawWave = true;
                state = !state;
                postInvalidate();
                if (state) {
                    calculate();
                }
            }
        };
        timer.schedule(playTask, 0, 5);
    }


    /**
     * Bounces degree in 0.5 steps: 0, -0.5 … -8, then it rises back up to 8 and turns round again.
     * The result is rounded to two decimals.
     */
    private void calculate() {
        if (degree <= -maxDegree) {
            decreasing = false;
        }
        if (degree < maxDegree) {
            if (decreasing) {
                degree -= 0.5f;
            } else {
                degree += 0.5f;
            }
        } else {
            decreasing = true;
            degree -= 0.5f;
        }

        degree = Math.round(degree * 100) / 100f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // Example: a 400x420 view with pixelSize 16 gives radius 384, baseBottom 60 and
        // voiceBottom 84. baseLeft centres the base bitmap, and the swing shares that left edge.
        // rotateBottom puts the pivot three quarters of the way down the swing.
        radius = width - pixelSize;
        baseBottom = height / 7;
        voiceBottom = height / 5;
        baseLeft = (width - base.getWidth()) / 2;
        rotateBottom = swing.getHeight() * 3 / 4;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Insets the arc bounds by pixelSize*5/12 in integer maths, e.g. 16 gives 6 px on every
        // side.
        mRectF = new RectF(pixelSize * 5 / 12, pixelSize * 5 / 12, width - pixelSize * 5 / 12, height - pixelSize * 5 / 12);
    }
}
