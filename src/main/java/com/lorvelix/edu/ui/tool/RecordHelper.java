/*
 * Records front-camera video with microphone audio into an MP4 while showing the camera preview in
 * a TextureView. A take begins when the view's surface becomes available, or when record(width,
 * height) reuses the saved surface. startPreview opens the first front camera, picks the sizes and
 * starts the preview. A JobManager job then builds the MediaRecorder around the unlocked camera
 * and posts startRecord back to the UI thread. release stops the recorder and frees the camera; it
 * runs when the surface is destroyed and before each new preview. Each take writes to a new file
 * named from the current time in milliseconds.
 */
package com.lorvelix.edu.ui.tool;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.lorvelix.edu.ui.activity.ReviewActivity;
import com.lorvelix.pool.JobManager;
import com.lorvelix.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class RecordHelper {
    private MediaRecorder recorder;
    private Camera mCamera;
    TextureView recordView;
    Context mContext;
    private String path;
    private String name;
    /**
     * Video size picked in startPreview and applied to the recorder in startRecord.
     */
    private Camera.Size size;
    /**
     * releaseRecord calls stop only when this flag is true, and resets it to false afterwards.
     */
    private boolean isStarted = false;
    /**
     * Surface kept from onSurfaceTextureAvailable so that record(width, height) can start another
     * take on the same view.
     */
    private SurfaceTexture msurface;
    private String TAG = "RecordHelper";
    public RecordHelper(Context context, TextureView recordView) {
        this.mContext = context;
        this.recordView = recordView;
        // Called here so that getRecordLocalPath returns a path even before the first take starts.
        createNameAndPath();
        recordView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                msurface=surface;
                record(surface, width, height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                release();
                // Returning false tells TextureView that the listener side is responsible for
                // releasing the SurfaceTexture.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    private void createNameAndPath() {
        // For example, a clock value of 123456 ms gives the file name 123456.mp4 inside the record
        // directory.
        name = String.valueOf(System.currentTimeMillis()) + ".mp4";
        path = getRecordDir() + File.separator + name;
    }

    public void record(int width, int height) {
        record(msurface, width, height);
    }
    private void record(SurfaceTexture surface, int width, int height) {
        // A new name for each take stops a later take from overwriting an earlier file, and
        // getRecordLocalPath then points to the latest take.
        createNameAndPath();
        try {
            // If opening the camera or starting the preview throws, no recorder job is submitted
            // and nothing is recorded.
            startPreview(surface, width, height);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "record: =====Exception==========");
            return;
        }

        // The recorder is set up off the UI thread, but startRecord is posted back to the UI
        // thread. This requires mContext to be an Activity, and a ReviewActivity by the time
        // startRecord runs.
        JobManager.getInstance().submitRunnable(new Runnable() {
            @Override
            public void run() {
                initRecord();
                recorder.setPreviewDisplay(null);
                recorder.setPreviewDisplay(new Surface(surface));
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startRecord();
                    }
                });
            }
        });
    }

    private String getRecordDir() {
        String outPath = FileUtils.getAppRootPath("StarEnglish") + "VideoRecord";
        File dir = new File(outPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return outPath;

    }

    /**
     * The setters follow MediaRecorder's required order: sources, then output format, then
     * encoders, bitrate and output file. The video size set later in startRecord must also come
     * after the output format, which holds because this method runs first. Exceptions here are
     * only logged.
     */
    private void initRecord() {
        if (recorder != null) {
            releaseRecord();
        }
        recorder = new MediaRecorder();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.unlock();//解锁才能给mediarecorder使用
            recorder.setCamera(mCamera);
        }
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // This is 5 × 1024 × 1024 = 5,242,880 bits per second.
            recorder.setVideoEncodingBitRate(5*1024*1024);
            recorder.setOutputFile(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startRecord() {
        try {
            // size is the first supported video size taken in startPreview, not the preview size
            // chosen to fit the view.
            recorder.setVideoSize(size.width, size.height);
            recorder.prepare();
            try {
                recorder.start();
                ((ReviewActivity)mContext).showVoiceTube();
            } catch (Exception e) {
                e.printStackTrace();
                // If start throws, both the recorder and the camera are released, so another take
                // needs a new record call.
                release();
            }
            isStarted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPreview(SurfaceTexture surface, int width, int height) throws Exception {
        // a camera still held from an earlier take is let go before one is opened again
        release();
        // Cameras are scanned in index order and the first front-facing one is opened. With no
        // front camera, mCamera stays null and the rest of the preview setup is skipped.
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mCamera = Camera.open(i);
                break;
            }
        }
        if (mCamera != null) {
            List<Camera.Size> sizeList = mCamera.getParameters().getSupportedPreviewSizes();
            Camera.Size size = null;
            //选择的尺寸需大于recordview宽高且不超过其1.5倍
            for (Camera.Size sizeItem : sizeList) {
                // Worked example: for a 1000x600 view the upper bounds are 1500x900. A 1280x720
                // size qualifies because it is larger than 1000x600 and within 1500x900. A later
                // candidate replaces it only if both its width and its height are smaller.
                if (sizeItem.width <= width * 3 / 2 && sizeItem.height <= height * 3 / 2) {
                    if (sizeItem.width > width && sizeItem.height > height &&
                            //视频尺寸可能超过预览界面，选择尽量小的视频尺寸
                            (size == null || (sizeItem.width < size.width && sizeItem.height < size.height))) {
                        size = sizeItem;
                    }
                }
            }
            if (size != null) {
                mCamera.getParameters().setPreviewSize(size.width, size.height);
            }
            try {
                Camera.Parameters mParameters = mCamera.getParameters();
                // Orientation and rotation are set as raw parameter strings, and reach the camera
                // through the setParameters call below.
                mParameters.set("orientation", "landscape");
                mParameters.set("rotation", 90);
                List<Camera.Size> videoSizes = mParameters.getSupportedVideoSizes();
                // null: the camera has no separate video sizes, its preview sizes serve for video
                this.size = (videoSizes != null ? videoSizes : mParameters.getSupportedPreviewSizes()).get(0);
                mCamera.setParameters(mParameters);
                mCamera.setPreviewTexture(surface);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mCamera.startPreview();
            // The preview is scaled about the view's centre so that it covers the view without
            // distortion. With a 1000x600 view and a 1280x720 preview, scaleX is 0.78125, scaleY
            // is 0.8333, and scale is 0.8333. The matrix then scales x by 0.8333 × 1280/1000 ≈
            // 1.067 and y by 0.8333 × 720/600 = 1.0, so the image's width extends past the view
            // instead of being squeezed.
            Camera.Size s = mCamera.getParameters().getPreviewSize();
            Matrix matrix = new Matrix();
            float scaleX = width / (float)s.width;
            float scaleY = height / (float)s.height;
            float scale = Math.max(scaleX, scaleY);
            matrix.setScale(scale * s.width/(float)width, scale * s.height/(float)height, width/2.0f, height/2.0f);
            recordView.setTransform(matrix);//修复高宽比错误
            recordView.postInvalidate();
        }
    }

    /**
     * Each step checks for null first, so release can run more than once, from startPreview,
     * startRecord and onSurfaceTextureDestroyed.
     */
    public void release() {
        if (recordView != null) {
            releaseRecord();
        }
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }catch (Exception e){
                // If stopPreview throws, the camera is still released and the field cleared, so
                // the next startPreview can open a camera.
                mCamera.release();
                mCamera = null;
            }
        }
    }

    private void releaseRecord() {
        if (recorder != null) {
            try {
                // Listeners and the preview display are detached before stopping. The finally
                // block releases the recorder, nulls it and resets isStarted even when stop
                // throws.
                recorder.setOnErrorListener(null);
                recorder.setOnInfoListener(null);
                recorder.setPreviewDisplay(null);
                if (isStarted) {
                    recorder.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                recorder.release();
                recorder = null;
                isStarted = false;
            }
        }
    }

    public String getRecordLocalPath() {
        return path;
    }

}
