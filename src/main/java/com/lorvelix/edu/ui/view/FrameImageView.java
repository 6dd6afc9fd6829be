/*
 * Plays a list of drawable frames in an ImageView, each shown for its own duration, either looping
 * or once. setFrames shows the first frame, and startPlayFrames, also run by
 * setVisibility(VISIBLE), shows frame 0 and queues a delayed message carrying frame 1. The handler
 * shows the frame in each message, advances mCurIndex on the view and queues the next message, so
 * playback is a chain with one message pending at a time. Hiding or detaching the view, or setting
 * new frames, removes the pending message and stops the chain.
 */
package com.lorvelix.edu.ui.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * @method name: 序列帧播放imageview
 */
public class FrameImageView extends AppCompatImageView {

    /**
     * 播放用的队列
     */
    private List<FrameHolder> mFrames;
    /**
     * 是否只播放一次
     */
    private boolean mIsOneShot = false;
    /**
     * Index of the frame carried by the next queued message; the handler sets it to 0 to loop or
     * to -1 to stop after a one-shot run.
     */
    public int mCurIndex;
    private ShowHanlder mHandler;
    private FrameHolder mCurFrame;
    private OnFrameEndListener mOnFrameEndListener;

    /**
     * Shows frame 0 right away without starting playback, and removes any update still queued from
     * the previous list.
     */
    public void setFrames(List<FrameHolder> frames) {
        mFrames = frames;
        if (mFrames.size() > 0) {
            setImageResource(mFrames.get(0).mResId);
        }
        if (mHandler != null) {
            mHandler.removeMessages(ShowHanlder.MSG_UPDATE);
        } else
            mHandler = new ShowHanlder(this);
    }


    public void setOnFrameEndListener(OnFrameEndListener onFrameEndListener) {
        mOnFrameEndListener = onFrameEndListener;
    }

    public OnFrameEndListener getOnFrameEndListener() {
        return mOnFrameEndListener;
    }

    public List<FrameHolder> getmFrames() {
        return mFrames;
    }

    public FrameImageView(Context context) {
        super(context);
    }

    public FrameImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setVisibility(int visibility) {
        // Any non-visible state removes the queued message, so INVISIBLE and GONE both pause on
        // the current frame, and each VISIBLE call restarts from frame 0.
        if (visibility != View.VISIBLE) {
            if (mHandler != null)
                mHandler.removeMessages(ShowHanlder.MSG_UPDATE);
        } else {
            startPlayFrames();
        }
        super.setVisibility(visibility);
    }

    public void startPlayFrames() {
        // A single frame needs no timer, so a one-frame list just stays as setFrames left it.
        if (mFrames.size() > 1) {
            mCurIndex = 1;//显示第0帧，并使用第一帧来计算第一个handlerMessage的延时时间 并设置下一帧
            mCurFrame = mFrames.get(0);
            setImageResource(mCurFrame.mResId);
            if (mHandler == null)
                mHandler = new ShowHanlder(this);
            // A run already playing is dropped, so only one update chain is ever queued.
            mHandler.removeMessages(ShowHanlder.MSG_UPDATE);
            Message message = mHandler.obtainMessage();
            message.what = ShowHanlder.MSG_UPDATE;
            Bundle data = new Bundle();
            data.putParcelable("frame", mFrames.get(mCurIndex));
            message.setData(data);
            // The delay is the duration of frame 0, the frame now on screen; with default holders
            // frame 1 appears after 33 ms.
            mHandler.sendMessageDelayed(message, mCurFrame.mDuration);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mHandler != null) {
            mHandler.removeMessages(ShowHanlder.MSG_UPDATE);
        }
    }

    public void setOneShot(boolean isOneShot) {
        mIsOneShot = isOneShot;
    }

    public boolean getOneShot() {
        return mIsOneShot;
    }

    public static class FrameHolder implements Parcelable {
        public long mDuration;//持续时间
        public int mResId;//图片資源ID
        /**
         * 33 ms per frame is about 30 frames per second.
         */
        public static final long DEFAULT_DURATION = 33;


        public FrameHolder(long duration, int resId) {
            mDuration = duration;
            mResId = resId;
        }

        public FrameHolder(int resId) {
            this(DEFAULT_DURATION, resId);
        }


        /**
         * Read order must match writeToParcel: the long duration first, then the int resource id.
         */
        protected FrameHolder(Parcel in) {
            mDuration = in.readLong();
            mResId = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(mDuration);
            dest.writeInt(mResId);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<FrameHolder> CREATOR = new Creator<FrameHolder>() {
            @Override
            public FrameHolder createFromParcel(Parcel in) {
                return new FrameHolder(in);
            }

            @Override
            public FrameHolder[] newArray(int size) {
                return new FrameHolder[size];
            }
        };
    }

    public interface OnFrameEndListener {
        void onFrameEnd();
    }

    private static class ShowHanlder extends Handler {
        static final int MSG_UPDATE = 1;
        private String TAG = "FrameImageView";

        /**
         * Held weakly so a queued message does not keep a removed view alive; once the reference
         * is cleared the chain ends.
         */
        private WeakReference<FrameImageView> mFrameImageViewRef;

        public ShowHanlder() {

        }

        public ShowHanlder(FrameImageView frameImageView) {
            mFrameImageViewRef = new WeakReference<>(frameImageView);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE:
                    // The frame comes from the message Bundle rather than from the list, so it is
                    // the frame chosen when the message was queued.
                    FrameHolder showFrame = msg.getData().getParcelable("frame");
                    FrameImageView frameImageView = mFrameImageViewRef.get();
                    if (frameImageView == null)
                        return;
                    frameImageView.setImageResource(showFrame.mResId);
                    frameImageView.mCurIndex++;
                    // For three frames, after frame 2 is shown the index becomes 3, which passes
                    // the last index 2, so it wraps to 0 when looping or becomes -1 for one shot.
                    if (frameImageView.mCurIndex > (frameImageView.getmFrames().size() - 1)) {//index -取余
                        if (!frameImageView.getOneShot())
                            frameImageView.mCurIndex = 0;
                        else
                            frameImageView.mCurIndex = -1;

                        // The end listener fires on the first pass through the last frame and is
                        // then cleared, so a looping animation does not call it again.
                        if (frameImageView.getOnFrameEndListener() != null) {
                            frameImageView.getOnFrameEndListener().onFrameEnd();
                            frameImageView.setOnFrameEndListener(null);
                        }
                    }
                    // An index of -1 queues nothing, so a one-shot run stops on its last frame.
                    if (frameImageView.mCurIndex >= 0) {
                        frameImageView.mCurFrame = frameImageView.getmFrames().get(frameImageView.mCurIndex);
                        Message message = obtainMessage();
                        message.what = MSG_UPDATE;
                        Bundle data = new Bundle();
                        data.putParcelable("frame", frameImageView.mCurFrame);
                        message.setData(data);
                        // The next frame waits for the duration of the frame just shown, not for
                        // its own duration.
                        sendMessageDelayed(message, showFrame.mDuration);
                    }
                    break;
                default:
                    break;
            }
        }

    }
}
