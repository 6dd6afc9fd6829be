/*
 * Plays a local video file with a play button and a still of the video laid over it until playback
 * starts. Callers chain settVideoPath, prepare and the sizing setters: settVideoPath loads both
 * the video and the still, and prepare mirrors the video horizontally to match the mirrored still.
 * Tapping play starts the video and hides the button and still 500 ms later, and completion shows
 * the button again. getIndex hands out a cycling counter bounded by setMaxCount.
 */
package com.lorvelix.edu.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;

import androidx.annotation.Nullable;

import com.lorvelix.edu.R;

/**
 * @method name: 本地视频播放view
 */
public class MVideoView extends LinearLayout {

    private View root;
    private FixedTextureVideoView videoview;
    private String url;
    private ImageView playBtn, firstFrame;
    public int index = 0;
    private int maxCount;

    public MVideoView(Context context) {
        super(context);
        init(context);
    }

    public MVideoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MVideoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this as the parent attaches the layout to this view and returns this
        // view, so root is the MVideoView itself.
        root = LayoutInflater.from(context).inflate(R.layout.review_video_view, this);
        videoview = (FixedTextureVideoView) root.findViewById(R.id.fixed_video_view);
        playBtn = root.findViewById(R.id.play_btn);
        firstFrame = root.findViewById(R.id.first_frame);
        playBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay stays for 500 ms after start is called, so the still covers the
                // video for its first moments.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playBtn.setVisibility(View.GONE);
                        firstFrame.setVisibility(View.GONE);
                    }
                }, 500);
                videoview.start();
            }
        });
        videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    public MVideoView showPlayBtn() {
        if (playBtn.getVisibility() == View.GONE)
            playBtn.setVisibility(View.VISIBLE);
        return this;
    }

    public MVideoView settVideoPath(String path) throws Exception {
        url = "file://" + path;
        videoview.setVideoPath(url);
        setFirstFrame(path);

        return this;
    }

    public MVideoView setVideoViewWH(int width, int height, int margin_left, int margin_top) {
        // root is this view, so its params come from its parent, which must be a FrameLayout for
        // this cast to succeed.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) root.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.leftMargin = margin_left;
        layoutParams.topMargin = margin_top;
        root.setLayoutParams(layoutParams);
        return this;
    }

    public MVideoView prepare() {
        MediaController mediaController = new MediaController(getContext());
        mediaController.setVisibility(View.GONE);
        videoview.setMediaController(mediaController);
        videoview.requestFocus();
        // A scale of -1 on X mirrors the video left to right; setFirstFrame mirrors the still the
        // same way.
        videoview.setScaleX(-1);

        return this;
    }

    public MVideoView setOnComplete(MediaPlayer.OnCompletionListener onCompletionListener) {
        videoview.setOnCompletionListener(onCompletionListener);

        return this;
    }

    /**
     * The retriever is released in finally even when setDataSource throws, and the exception
     * reaches the caller of settVideoPath.
     */
    private void setFirstFrame(String url) throws Exception {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(url);// 本地视频的路径
            Bitmap bitmap = media.getFrameAtTime();
            firstFrame.setImageBitmap(bitmap);
        } finally {
            media.release();
        }
        firstFrame.setScaleX(-1);
    }

    public MVideoView setFixedSize(int width, int height) {
        videoview.setFixedSize(width, height);
        videoview.postInvalidate();
        return this;
    }

    public void start() {
        videoview.start();
    }

    public void stop() {
        videoview.stopPlayback();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getDefaultSize(0, spec) takes the spec size for EXACTLY and AT_MOST and 0 for
        // UNSPECIFIED, so the view fills the space it is offered whatever its content measured.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    public MVideoView setMaxCount(int count) {
        index = 0;
        maxCount = count;

        return this;
    }

    /**
     * Yields 0 up to maxCount - 1 and then starts over: with maxCount 3 the calls return 0, 1, 2,
     * 0 as index goes 1, 2, 3, then 4, which resets it to 1. A maxCount of 0 or 1 always gives 0.
     */
    public int getIndex() {
        if (index == 0) {
            index++;
            return index - 1;
        }

        index++;
        if (index > maxCount) {
            index = 1;
            return 0;
        }

        return index - 1;
    }

}
