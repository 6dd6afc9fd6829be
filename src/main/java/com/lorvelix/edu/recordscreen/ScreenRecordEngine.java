/*
 * A singleton that records the screen into the recordScreen resource directory through the
 * platform MediaProjection API and a ScreenRecorder. initConfig must run first: it gets the
 * projection manager and asynchronously builds the AVC video and AAC audio configs from the first
 * encoder found for each. requestScreenRecord opens the system capture-permission screen, and the
 * Activity's result code and Intent then go to startScreenRecord. That method stops any running
 * recorder and starts a new one. stopScreenRecord ends recording, and release also drops the
 * manager.
 */
package com.lorvelix.edu.recordscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.lorvelix.edu.recordscreen.config.AudioEncodeConfig;
import com.lorvelix.edu.recordscreen.config.VideoEncodeConfig;
import com.lorvelix.edu.recordscreen.record.ScreenRecorder;
import com.lorvelix.edu.ui.tool.DownloadManager;
import com.lorvelix.utils.ContextUtils;
import com.lorvelix.utils.SystemTool;

public class ScreenRecordEngine implements IScreenRecordEngine {
    private MediaProjectionManager mMediaProjectionManager;
    private VideoEncodeConfig videoConfig;
    private AudioEncodeConfig audioConfig;
    private ScreenRecorder mRecorder;
    /**
     * The request code given to startActivityForResult, which the Activity can match in
     * onActivityResult before calling startScreenRecord.
     */
    public static final int REQUEST_MEDIA_PROJECTION = 101;


    /**
     * Holder idiom: the JVM creates engine once, when ScreenRecordHolder is first used, which is
     * the first getInstance call.
     */
    private static class ScreenRecordHolder {
        public static final ScreenRecordEngine engine = new ScreenRecordEngine();
    }

    public static ScreenRecordEngine getInstance() {
        return ScreenRecordHolder.engine;
    }

    @Override
    public void initConfig() {
        mMediaProjectionManager = (MediaProjectionManager) ContextUtils.getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // The encoder lookups are asynchronous, so videoConfig and audioConfig stay null until
        // their callbacks run. Until both are set, startScreenRecord returns without recording.
        Utils.findEncodersByTypeAsync(MediaFormat.MIMETYPE_VIDEO_AVC, new Utils.Callback() {
            @Override
            public void onResult(MediaCodecInfo[] infos) {
                // A null encoder array leaves the matching config unset, which keeps recording
                // from starting.
                if (infos != null) {
                    // The frame size comes from the context's display metrics, read only once an
                    // encoder has been found.
                    int height = SystemTool.getDisplayMetricsHeight(ContextUtils.getContext());
                    int width = SystemTool.getDisplayMetricsWidth(ContextUtils.getContext());
                    videoConfig = new VideoEncodeConfig(height, width, 1024*1000, 15, 1, infos[0].getName(), MediaFormat.MIMETYPE_VIDEO_AVC, null);
                }
            }
        });

        Utils.findEncodersByTypeAsync(MediaFormat.MIMETYPE_AUDIO_AAC, new Utils.Callback() {
            @Override
            public void onResult(MediaCodecInfo[] infos) {
                if (infos != null) {
                    audioConfig = new AudioEncodeConfig(infos[0].getName(), MediaFormat.MIMETYPE_AUDIO_AAC, 80, 44100, 1, 1);
                }
            }
        });

    }

    @Override
    public void requestScreenRecord(Activity activity) {
        // MediaProjection exists only from Lollipop (API 21) on, so older versions just get a
        // toast.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // mMediaProjectionManager must already be set by initConfig, because
            // createScreenCaptureIntent is called on it here.
            activity.startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(),
                    REQUEST_MEDIA_PROJECTION);
        } else {
            Toast.makeText(activity, "当前Android版本号过低，暂不支持录屏", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void startScreenRecord(int resultCode, Intent data) {
        // Recording starts only once both encoder configs exist and on Lollipop or later.
        // Otherwise the call does nothing.
        if (videoConfig == null || audioConfig == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // A recording still running is quit first instead of being left behind.
        stopScreenRecord();
        // resultCode and data must be the ones returned for REQUEST_MEDIA_PROJECTION, since
        // getMediaProjection turns that permission result into the projection.
        MediaProjection mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
        // Output goes to the recordScreen resource directory.
        mRecorder = new ScreenRecorder(videoConfig, audioConfig, 1, mediaProjection,
                DownloadManager.getResPath("recordScreen"));

        // The callback only logs start and stop. The error passed to onStop and the recording
        // timestamps are not used.
        mRecorder.setCallback(new ScreenRecorder.Callback() {
            @Override
            public void onStop(Throwable error) {
                Log.d("ScreenRecorder", "onStop");
            }

            @Override
            public void onStart() {
                Log.d("ScreenRecorder", "onStart");
            }

            @Override
            public void onRecording(long presentationTimeUs) {

            }
        });
        if(mRecorder == null) {
            return;
        }
        mRecorder.start();
    }

    @Override
    public void stopScreenRecord() {
        if (mRecorder != null) {
            // The old recorder is asked to quit, and the field is cleared either way, so a second
            // stop does nothing.
            mRecorder.quit();
        }
        mRecorder = null;
    }

    @Override
    public void release() {
        stopScreenRecord();
        // After release, initConfig must run again before requestScreenRecord or
        // startScreenRecord, since both use the manager.
        mMediaProjectionManager = null;
    }
}
