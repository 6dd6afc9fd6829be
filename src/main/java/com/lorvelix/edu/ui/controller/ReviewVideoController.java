/*
 * Shows a card over a root view holding a question text, a question image and a video. createView
 * inflates the card, sizes it from the screen width, hooks the TextureView and creates the
 * MediaPlayer; buildData then fills the text and image and starts loading the video, which plays
 * as soon as it is prepared. show and hide attach and detach the card with delayed scale
 * animations posted through one shared Handler, while onPause and onResume pause and restart the
 * video. The player draws onto the TextureView's surface, center-cropped by a matrix whenever the
 * video reports its size.
 */
package com.lorvelix.edu.ui.controller;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorvelix.edu.R;
import com.lorvelix.edu.configuration.Constants;
import com.lorvelix.edu.engine.ImageEngine;
import com.lorvelix.edu.models.ReviewVideoResult;
import com.lorvelix.utils.ContextUtils;
import com.lorvelix.utils.SystemTool;

import java.io.IOException;

public class ReviewVideoController implements IReviewVideo<ReviewVideoResult>, TextureView.SurfaceTextureListener {

    public static final String TAG = "ReviewVideoController";
    private View main, parent;
    private ViewGroup root;
    private TextureView textureView;
    private TextView tvProcess;
    private ImageView ivQuestion;
    private TextView tvQuestion;
    private MediaPlayer videoPlayer;
    private boolean isShow;
    /**
     * True only when onPause actually paused a playing video, so onResume restarts only what it
     * paused.
     */
    private boolean isPause;
    /**
     * Carries the delayed show animation and the delayed removal in hide; release clears both.
     */
    private Handler handler = new Handler();

    @Override
    public void createView(ViewGroup root) {
        this.root = root;
        // Inflated without a parent, so the layout's own root params are dropped; show supplies
        // MATCH_PARENT when it attaches the view.
        main = LayoutInflater.from(root.getContext()).inflate(R.layout.view_review_video, null);
        parent = main.findViewById(R.id.review_video_layout);
        ivQuestion = (ImageView) main.findViewById(R.id.iv_question);
        tvQuestion = (TextView) main.findViewById(R.id.tv_question);
        textureView = (TextureView) main.findViewById(R.id.review_video_view);
        tvProcess = (TextView) main.findViewById(R.id.tv_process);
        int imageSize = calculateImageSize();
        // The 8dp added to the layout height gives room above the square question image whose
        // width is imageSize.
        parent.getLayoutParams().height = imageSize + SystemTool.dip2px(ContextUtils.getContext(), 8);
        ivQuestion.getLayoutParams().width = imageSize;
        textureView.setSurfaceTextureListener(this);
        // The player must exist before buildData, because buildData calls playVideo on it.
        initPlayer();
        // Starts at zero scale so the show animation grows the card from nothing.
        parent.setScaleX(0);
        parent.setScaleY(0);
    }

    private void initPlayer() {
        videoPlayer = new MediaPlayer();
        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoPlayer.start();
            }
        });
        // Applies the center-crop each time the video reports its dimensions, which happens after
        // preparation.
        videoPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                if (mediaPlayer != null) {
                    updateTextureViewSizeCenterCrop(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                }
            }
        });
        videoPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                Log.d(TAG, "缓冲中..." + percent);
                // Below 100 percent the progress text is shown with the current percentage; at 100
                // it is hidden.
                if (percent < 100) {
                    if (tvProcess.getVisibility() == View.GONE) {
                        tvProcess.setVisibility(View.VISIBLE);
                    }
                    tvProcess.setText("缓冲中..." + percent + "%");
                } else {
                    tvProcess.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Example: a 1080 px wide screen at a density of 3 loses 2 * 132 px of side margin, leaving
     * 816 px, and 816 * 9 / 25 = 293.76 truncates to 293 px.
     */
    private int calculateImageSize() {
        int screenWidth = SystemTool.getScreenWidth(ContextUtils.getContext());
        screenWidth = screenWidth - SystemTool.dip2px(ContextUtils.getContext(), 44) * 2;
        return (int) (screenWidth * 9.0f / 25.0f);
    }

    @Override
    public ReviewVideoController buildData(ReviewVideoResult result) {
        // A null result leaves the views and the player untouched; otherwise the video starts as
        // soon as it is prepared, whether or not show has been called.
        if (result != null) {
            tvQuestion.setText(result.body.text);
            Glide.with(ContextUtils.getContext()).load(Constants.getReviewResourceUrl(result.body.img)).into(ivQuestion);
            playVideo(ImageEngine.getImageUrl(result.body.video));
        }
        return this;
    }

    @Override
    public void show() {
        Log.d(TAG, "show");
        // A fresh show clears any pause from the previous showing and hides stale progress text.
        isPause = false;
        isShow = true;
        tvProcess.setVisibility(View.GONE);
        if (root.indexOfChild(main) == -1) {
            root.addView(main, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The scale-in animation starts 100 ms after the card is attached.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doAnimation(true);
                }
            }, 100);
        }
    }

    @Override
    public void hide() {
        Log.d(TAG, "hide");
        isPause = false;
        isShow = false;
        // A stopped player cannot restart until playVideo resets and prepares it again, which the
        // next buildData does.
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.stop();
        }

        if (root.indexOfChild(main) != -1) {
            doAnimation(false);
            // Removal waits 600 ms, longer than the 500 ms scale-out, so the shrink animation
            // finishes before the card leaves the root.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    root.removeView(main);
                }
            }, 600);
        }
    }

    /**
     * true scales the card from 0 to 1 with an overshoot; false scales it from 1 to 0 with the
     * default interpolator.
     */
    private void doAnimation(boolean isScale) {
        PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", isScale ? 0 : 1, isScale ? 1 : 0);
        PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", isScale ? 0 : 1, !isScale ? 0 : 1);
        Animator animator = ObjectAnimator.ofPropertyValuesHolder(parent, scaleXHolder, scaleYHolder).setDuration(500);
        if (isScale) {
            animator.setInterpolator(new OvershootInterpolator());
        }
        animator.start();
    }

    @Override
    public void release() {
        Log.d(TAG, "release");
        if (videoPlayer != null) {
            videoPlayer.reset();
            videoPlayer.release();
            videoPlayer = null;
        }
        // Dropping pending callbacks stops a delayed animation or removal from running after
        // release.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // isPause is set only when something was actually playing.
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
            isPause = true;
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // Restarts only a video that onPause paused, not one that was stopped or never started.
        if (videoPlayer != null && !videoPlayer.isPlaying() && isPause) {
            videoPlayer.start();
            isPause = false;
        }
    }

    @Override
    public boolean isShow() {
        return isShow;
    }

    public void playVideo(String path) {
        // Reset returns the player to idle so a new source can be set; the prepared listener from
        // initPlayer then starts playback, and an IOException is only printed.
        videoPlayer.reset();
        try {
            videoPlayer.setDataSource(path);
            videoPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * TextureView stretches the video to its own size; preScale undoes that stretch to the native
     * video size, preTranslate centers it, and postScale enlarges it about the center by the
     * larger ratio so it covers the view and the overflow is cropped. Example: a 800x600 view with
     * 640x360 video gives sx 1.25 and sy 1.667; the 640x360 frame is shifted by (80, 120) and
     * scaled by 1.667 to about 1067x600, cropping the width on both sides.
     */
    private void updateTextureViewSizeCenterCrop(int videoWidth, int videoHeight) {
        float sx = (float) textureView.getWidth() / (float) videoWidth;
        float sy = (float) textureView.getHeight() / (float) videoHeight;
        Matrix matrix = new Matrix();
        float maxScale = Math.max(sx, sy);
        matrix.preTranslate((textureView.getWidth() - videoWidth) / 2, (textureView.getHeight() - videoHeight) / 2);
        matrix.preScale(videoWidth / (float) textureView.getWidth(), videoHeight / (float) textureView.getHeight());
        matrix.postScale(maxScale, maxScale, textureView.getWidth() / 2, textureView.getHeight() / 2);
        textureView.setTransform(matrix);
        textureView.postInvalidate();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            // Clearing first detaches any surface from an earlier texture before the new one is
            // attached; failures are ignored.
            videoPlayer.setSurface(null);
            videoPlayer.setSurface(new Surface(surface));
        } catch (Exception e) {

        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        try {
            // Detaching stops the player from drawing into the destroyed texture; exceptions,
            // including one from a released and nulled player, are ignored.
            videoPlayer.setSurface(null);
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
