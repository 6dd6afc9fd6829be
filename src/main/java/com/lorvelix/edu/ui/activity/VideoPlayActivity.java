/*
 * Plays a video from a URL passed in the launching intent, showing a loading overlay that reports
 * live download speed while buffering. `start` builds that intent. `onCreate` reads the URL,
 * records a traffic baseline, and wires the `VideoView` with a custom controller and listeners. On
 * prepare, the placeholder image and overlay are hidden and the view is sized to fit the screen.
 * Buffering events show or hide the overlay with a speed figure. `onPause` and `onStart` save and
 * restore the playback position. `onDestroy` reports how long the screen was shown.
 */
package com.lorvelix.edu.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.lorvelix.edu.R;
import com.lorvelix.edu.ui.view.LoadingView;
import com.lorvelix.edu.ui.view.MediaVisibleController;
import com.lorvelix.utils.SystemTool;
import com.umeng.analytics.MobclickAgent;

import java.text.NumberFormat;

public class VideoPlayActivity extends BaseActivity {

    public static final String EXTRA_VIDEO_DATA = "extra_video_data";
    /**
     * Holds the wall-clock time when the window was attached, not a length of time.
     */
    long attachTime;

    public static void start(Context context, String videoUrl) {
        Intent intent = new Intent(context, VideoPlayActivity.class);
        intent.putExtra(EXTRA_VIDEO_DATA, videoUrl);
        context.startActivity(intent);
    }

    VideoView mVideoView;
    ImageView mIvSurface;
    LoadingView loadingView;
    View titleBar;
    public String videoUrl;
    public static final String TAG = VideoPlayActivity.class.getName();
    MediaVisibleController controller;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        if (getIntent() != null) {
            videoUrl = getIntent().getStringExtra(EXTRA_VIDEO_DATA);
        }
        mIvSurface = (ImageView) findViewById(R.id.fake_view);
        loadingView = (LoadingView) findViewById(R.id.load_view);
        titleBar = findViewById(R.id.action_bar);
        titleBar.setBackgroundColor(getResources().getColor(R.color.color_alpha_80_000000));
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadingView.setTips("视频解析中...");
        preRxBytes = getTrafficStat();
        preRxTime = System.currentTimeMillis();
        initVideoView();
    }

    private void initVideoView() {
        mVideoView = (VideoView) findViewById(R.id.video_view);
        controller = new MediaVisibleController(this);
        mVideoView.setMediaController(controller);
        controller.setBindView(titleBar);
        mVideoView.setVideoURI(Uri.parse(videoUrl));
        mVideoView.setOnPreparedListener(onPreparedListener);
        mVideoView.setOnInfoListener(onInfoListener);
        mVideoView.setOnErrorListener(onErroListener);
    }

    MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d(TAG, "onPrepared");
            // The controller is shown half a second later, and only if the activity has not been
            // destroyed by then.
            mVideoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (VideoPlayActivity.this.isDestroyed()) {
                        return;
                    }
                    controller.show();
                }
            }, 500);
            mIvSurface.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            // The overlay is hidden now, but its text is switched to the buffering message so
            // later buffering shows the right tips.
            loadingView.setTips("缓冲中...");
            scaleToFitWindow(mp.getVideoWidth(), mp.getVideoHeight());
            loadingView.setBackgroundColor(getResources().getColor(R.color.color_alpha_70_000000));
            if (mp != null) {
                mp.setOnBufferingUpdateListener(onBufferingUpdateListener);
            }
        }
    };

    MediaPlayer.OnInfoListener onInfoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Log.d(TAG, "onInfo====what:" + what + "===extra:" + extra);
            // `BUFFERING_START` shows the overlay with the current speed, and `BUFFERING_END`
            // hides it; other codes are only logged.
            switch (what) {
                //播放器开始缓冲数据
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    loadingView.setTips("缓冲中..." + getNetSpeed());
                    loadingView.setVisibility(View.VISIBLE);
                    break;
                //播放器缓冲数据结束
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    loadingView.setVisibility(View.GONE);
                    break;
                default:
                    break;

            }
            return false;
        }
    };

    MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            Log.d(TAG, "percent++++" + percent);
            // Refreshes the speed text only while the overlay is showing, which keeps
            // `getNetSpeed` from moving its baseline during normal playback.
            if (loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setTips("缓冲中... " + getNetSpeed());

            }
        }
    };

    MediaPlayer.OnErrorListener onErroListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer player, int what, int extra) {
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                Log.v(TAG, "Media Error,Server Died" + extra);
            } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                Log.v(TAG, "Media Error,Error Unknown " + extra);
            }
            // Returning false leaves the error to `VideoView`'s own handling after logging.
            return false;
        }
    };

    /**
     * Saved in `onPause` and restored in `onStart`. It starts at 0, so the first start plays from
     * the beginning.
     */
    private int lastPosition;

    @Override
    protected void onStart() {
        // The overlay is shown on every start; it is hidden again when the player prepares or
        // buffering ends.
        loadingView.setVisibility(View.VISIBLE);
        mVideoView.seekTo(lastPosition);
        mVideoView.start();
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onPause() {
        lastPosition = mVideoView.getCurrentPosition();
        super.onPause();
        Log.d(TAG, "onPause==" + lastPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        mVideoView.suspend();
        super.onDestroy();
        // Reports seconds since the window was attached, truncated. For example, 95,400 ms becomes
        // 95.
        MobclickAgent.onEventValue(VideoPlayActivity.this,EVENT_CLASS_REVIEW_DURATION,null,(int)((System.currentTimeMillis() - attachTime) / 1000));
    }

    /**
     * Scales by the smaller screen-to-video ratio so the whole frame fits. For example, a 640×640
     * video on a 1920×1080 screen has ratios 3.0 and 1.6875, so the view becomes 1080×1080. A
     * 1280×720 video has equal ratios of 1.5 and fills 1920×1080.
     */
    private void scaleToFitWindow(int videoWidth, int videoHeight) {
        int targetWidth;
        int targetHeight;
        float widthRatio = SystemTool.getScreenWidth(this) * 1.0f / videoWidth;
        float heightRatio = SystemTool.getScreenHeight(this) * 1.0f / videoHeight;
        if (widthRatio > heightRatio) {
            targetWidth = (int) (videoWidth * heightRatio);
            targetHeight = SystemTool.getScreenHeight(this);
        } else {
            targetWidth = SystemTool.getScreenWidth(this);
            targetHeight = (int) (videoHeight * widthRatio);
        }

        mVideoView.getLayoutParams().width = targetWidth;
        mVideoView.getLayoutParams().height = targetHeight;
    }

    /**
     * Received-byte count from the previous reading, first set in `onCreate`; each `getNetSpeed`
     * call replaces it.
     */
    long preRxBytes;
    /**
     * When preRxBytes was read.
     */
    long preRxTime;
    NumberFormat df;
    /**
     * 0 means not yet looked up; `getTrafficStat` fills it in on first use.
     */
    int uid;

    private String getNetSpeed() {
        long rxBytes = getTrafficStat();
        // Takes the bytes received since the last reading per second since then. For example, a
        // 3,145,728-byte difference over two seconds gives 1,572,864, which is over 1,048,576, so
        // the text is "1.5MB/s".
        long now = System.currentTimeMillis();
        double speed = (rxBytes - preRxBytes) * 1000d / Math.max(1, now - preRxTime);
        preRxBytes = rxBytes;
        preRxTime = now;
        String speedStr = "";
        if (df == null) {
            // Created once, on first use, with the default locale and at most two fraction digits.
            df = NumberFormat.getNumberInstance();
            df.setMaximumFractionDigits(2);
        }
        Log.d(TAG, "getNetSpeed===="+ speed + "====UID：" + uid);
        if (speed > 1024 * 1024) {
            speedStr = df.format(speed / (1024 * 1024)) + "MB/s";
        } else if (speed > 1024) {
            speedStr = df.format(speed / 1024) + "KB/s";
        } else {
            speedStr = df.format(speed) + "B/s";
        }

        return speedStr;
    }

    private long getTrafficStat() {
        if (uid == 0) {
            uid = SystemTool.getUid(getApplicationContext());
        }
        // Counts only this app's received bytes when a positive uid was found; otherwise it falls
        // back to the whole device's total. A uid of 0 is looked up again on every call.
        return uid > 0 ? TrafficStats.getUidRxBytes(uid) : TrafficStats.getTotalRxBytes();
    }

    public static final String EVENT_CLASS_REVIEW_DURATION = "class_review_duration";

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachTime = System.currentTimeMillis();
    }

}
