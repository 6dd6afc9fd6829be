/*
 * Plays four independent channels (audio, video, effects and looping background music), each on
 * its own long-lived MediaPlayer. Every play method goes through initPlayer, which resets the
 * player, sets the source and prepares it asynchronously, so playback starts from the prepared
 * callback. The video player draws onto a TextureView surface passed in through the
 * SurfaceTextureListener callbacks, so this controller must be registered as that view's listener.
 * release frees all four players and nulls the fields, so it must be the last call.
 */
package com.lorvelix.edu.ui.controller;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

public class MultiMediaController<T> implements TextureView.SurfaceTextureListener {

    private MediaPlayer audioPlayer = new MediaPlayer();
    private MediaPlayer videoPlayer = new MediaPlayer();
    private MediaPlayer effectPlayer = new MediaPlayer();
    private MediaPlayer backGroundPlayer = new MediaPlayer();

    public void playAudio(T source, MediaPlayer.OnCompletionListener listener) {
        initPlayer(audioPlayer, source, null);
        audioPlayer.setOnCompletionListener(listener);
    }

    /**
     * currentTime is in seconds while MediaPlayer seeks in milliseconds, so a resume point of 12
     * becomes seekTo(12000); start waits for the seek to complete so playback begins at that
     * point.
     */
    public void playVideo(T source, final int currentTime, MediaPlayer.OnCompletionListener listener) {
        initPlayer(videoPlayer, source, new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Zero or a negative time plays from the beginning without seeking.
                if (currentTime > 0 ) {
                    videoPlayer.seekTo(currentTime * 1000);
                    videoPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            videoPlayer.start();

                        }
                    });
                } else {
                    videoPlayer.start();
                }
            }
        });
        // Set after preparation has begun; it replaces any listener from an earlier playVideo
        // call.
        videoPlayer.setOnCompletionListener(listener);
    }

    public void playEffect(T source) {
        initPlayer(effectPlayer, source, null);
    }

    /**
     * Looping keeps the background track repeating until stopBackground or release.
     */
    public void playBackground(T source, MediaPlayer.OnCompletionListener listener) {
        initPlayer(backGroundPlayer, source, null);
        backGroundPlayer.setLooping(true);
        backGroundPlayer.setOnCompletionListener(listener);
    }

    /**
     * Stops only while playing; a stopped player must be reset and prepared again, which each play
     * method does through initPlayer.
     */
    public void stopAudio() {
        if (audioPlayer.isPlaying()) {
            audioPlayer.stop();
        }
    }

    public void stopVideo() {
        if (videoPlayer.isPlaying()) {
            videoPlayer.stop();
        }
    }

    public void stopEffect() {
    }

    public void stopBackground() {
        if (backGroundPlayer.isPlaying()) {
            backGroundPlayer.stop();
        }
    }

    private void initPlayer(MediaPlayer player, T source, MediaPlayer.OnPreparedListener listener) {
        try {
            // Reset returns the player to the idle state from any earlier state, which
            // setDataSource requires; a String is used as a path or URL, an AssetFileDescriptor as
            // a byte range inside its file.
            player.reset();
            if (source instanceof String) {
                player.setDataSource((String) source);
            } else if (source instanceof AssetFileDescriptor) {
                final AssetFileDescriptor afd = (AssetFileDescriptor) source;
                player.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(),
                        afd.getLength());
            }

            // A caller's prepared listener replaces the default auto-start, as playVideo does to
            // seek first.
            if (listener != null) {
                player.setOnPreparedListener(listener);
            } else {
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
            }
            // Exceptions from these steps are caught and ignored; a source of neither type leaves
            // the player idle, so prepareAsync throws and that channel stays silent.
            player.prepareAsync();
        } catch (Exception e) {
        }
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d("Classfragment", "onSurfaceTextureAvailable");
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
            // Detaching stops the video player from drawing into the destroyed texture; the catch
            // also covers a player already released and nulled.
            videoPlayer.setSurface(null);
        } catch (Exception e) {
            Log.d("Classfragment", "player engine has not been initialized or has been released");
        }
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void release() {
        // Each player is reset, released and nulled; the null checks make a second release call do
        // nothing.
        if (audioPlayer != null) {
            audioPlayer.reset();
            audioPlayer.release();
            audioPlayer = null;
        }

        if (videoPlayer != null) {
            videoPlayer.reset();
            videoPlayer.release();
            videoPlayer = null;
        }

        if (effectPlayer != null) {
            effectPlayer.reset();
            effectPlayer.release();
            effectPlayer = null;
        }

        if (backGroundPlayer != null) {
            backGroundPlayer.reset();
            backGroundPlayer.release();
            backGroundPlayer = null;
        }
    }
}
