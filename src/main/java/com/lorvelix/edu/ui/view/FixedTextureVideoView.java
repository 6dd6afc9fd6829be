/*
 * A video plays only once there is both a parsed Uri and a Surface on this view's texture.
 * setVideoPath and onSurfaceTextureAvailable both call openVideo, and the later of the two creates
 * and prepares the player. mPrepared gates the playback controls, which return defaults until
 * onPrepared sets it. Errors, stopPlayback and surface loss all release the player, and a later
 * start() opens the same Uri again.
 */
package com.lorvelix.edu.ui.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.MediaController;

/**
 * @method name: 固定尺寸视频播放view
 * Plays one video with a MediaPlayer onto this TextureView's surface. The view keeps the size
 * given to setFixedSize (so it can be mirrored and placed freely) instead of the video's size.
 * start() before the player is prepared starts it once it is.
 */
public class FixedTextureVideoView extends TextureView implements TextureView.SurfaceTextureListener,
        MediaController.MediaPlayerControl {
    private static final String TAG = "FixedTextureVideoView";

    private Uri mUri;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    /**
     * True only from onPrepared until the next releasePlayer, which also nulls mMediaPlayer. So
     * mMediaPlayer is never null while this is true.
     */
    private boolean mPrepared;
    private boolean mStartWhenPrepared;
    private int mFixedWidth, mFixedHeight;
    private MediaController mMediaController;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;

    public FixedTextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setFixedSize(int width, int height) {
        mFixedWidth = width;
        mFixedHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A width or height of 0 or less falls back to normal measuring.
        if (mFixedWidth > 0 && mFixedHeight > 0) {
            setMeasuredDimension(mFixedWidth, mFixedHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setMediaController(MediaController controller) {
        mMediaController = controller;
        controller.setMediaPlayer(this);
        controller.setAnchorView(getParent() instanceof View ? (View) getParent() : this);
        // The controller stays disabled until the player is prepared.
        controller.setEnabled(mPrepared);
    }

    /**
     * The listener is looked up when playback ends, so a later call replaces an earlier one.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /**
     * Drops the current video and prepares the new one as soon as the surface exists.
     */
    public void setVideoPath(String path) {
        mUri = Uri.parse(path);
        // A start() left pending for the old video does not carry over, so the new one waits for
        // its own start().
        mStartWhenPrepared = false;
        openVideo();
    }

    private void openVideo() {
        // The old player and its listeners go first, so at most one player exists and mPrepared is
        // reset.
        releasePlayer();
        // Without a surface nothing is created. onSurfaceTextureAvailable calls this again once
        // the surface exists.
        if (mUri == null || mSurface == null) {
            return;
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                if (mMediaController != null) {
                    mMediaController.setEnabled(true);
                }
                if (mStartWhenPrepared) {
                    mStartWhenPrepared = false;
                    mp.start();
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "play error what:" + what + " extra:" + extra + " uri:" + mUri);
                releasePlayer();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            mMediaPlayer.setDataSource(getContext(), mUri);
            mMediaPlayer.setSurface(mSurface);
            // Returns at once. onPrepared runs later and starts playback if start() came first.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "cannot open " + mUri, e);
            releasePlayer();
        }
    }

    @Override
    public void start() {
        if (mMediaPlayer == null) {
            // Reopens after stopPlayback or an error. With no surface yet the player stays null,
            // and the flag below survives until the surface arrives and the player is prepared.
            openVideo();
        }
        if (mPrepared) {
            mMediaPlayer.start();
        } else {
            mStartWhenPrepared = true;
        }
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            // The player is stopped before it is released.
            mMediaPlayer.stop();
        }
        releasePlayer();
        // Cleared after the release so a start() requested before preparing does not fire later.
        mStartWhenPrepared = false;
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        if (mMediaController != null) {
            mMediaController.setEnabled(false);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        releasePlayer();
        // Returning true lets TextureView release the SurfaceTexture. The Surface wrapping it is
        // released here.
        mSurface.release();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public void pause() {
        if (mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public int getDuration() {
        // -1 stands for an unknown duration until the player is prepared.
        return mPrepared ? mMediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (mPrepared) {
            mMediaPlayer.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        return mPrepared && mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Buffering progress is not tracked, so a prepared source reports as fully buffered.
        return mPrepared ? 100 : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // 0 when there is no player.
        return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
    }
}
