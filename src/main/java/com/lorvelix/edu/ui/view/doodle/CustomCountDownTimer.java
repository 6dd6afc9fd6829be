package com.lorvelix.edu.ui.view.doodle;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * 自定义定时器
 *
 */
public abstract class CustomCountDownTimer {
    /**
     * Total countdown duration in millis.
     */
    private final long mMillisInFuture;

    /**
     * The interval in millis that the user receives callbacks
     */
    private final long mCountdownInterval;

    private long mStopTimeInFuture;
    private int mKey;

    /**
     * @param millisInFuture    The number of millis in the future from the call
     *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
     *                          is called.
     * @param countDownInterval The interval along the way to receive
     *                          {@link #onTick(long)} callbacks.
     */
    public CustomCountDownTimer(long millisInFuture, long countDownInterval, int key) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
        mKey = key;
    }

    public int getKey() {
        return mKey;
    }

    /**
     * Cancel the countdown.
     */
    public final void cancel() {
        // Only drops the pending message. start() computes a fresh end time, so the timer can be
        // started again.
        mHandler.removeMessages(MSG);
    }

    /**
     * Start the countdown.
     */
    public synchronized final CustomCountDownTimer start() {
        // A zero or negative duration finishes at once on the calling thread, with no ticks.
        if (mMillisInFuture <= 0) {
            onFinish();
            return this;
        }
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
        return this;
    }

    public void doCancel() {
        long leftTime = mStopTimeInFuture - SystemClock.elapsedRealtime();
        // Cancels once any time has passed since start(). A call in the same millisecond as
        // start() leaves the countdown running.
        if (leftTime < mMillisInFuture) {
            cancel();
        }
    }


    /**
     * Callback fired on regular interval.
     *
     * @param millisUntilFinished The amount of time until finished.
     */
    public void onTick(long millisUntilFinished) {
    }

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();


    private static final int MSG = 1;


    // handles counting down
    private Handler mHandler = new Handler() {

        // The no-argument Handler binds to the looper of the thread that creates the timer, so
        // onTick and onFinish run there.
        @Override
        public void handleMessage(Message msg) {

            // Locked on the timer so the end time read here matches the one start() writes.
            synchronized (CustomCountDownTimer.this) {
                final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

                if (millisLeft <= 0) {
                    onFinish();
                } else if (millisLeft < mCountdownInterval) {
                    // no tick, just delay until done
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    // take into account user's onTick taking time to execute
                    long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval
                    while (delay < 0) delay += mCountdownInterval;

                    // Example with an interval of 1000 where onTick took 2500 ms: the delay of
                    // -1500 is raised to 500, and the missed ticks are skipped.
                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };
}
