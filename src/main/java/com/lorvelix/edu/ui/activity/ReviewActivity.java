/*
 * Hosts a web page and answers its calls through a JavaScript bridge registered as JavaMethods.
 * Through the bridge the page asks for user and room data, proxies HTTP requests, plays audio and
 * full-screen video, records a screen region, plays lists of recorded clips, scores speech, awards
 * stars and shares links. Each reply goes back by loading a javascript: URL that calls the
 * function name the page passed in, with a URL-encoded JSON argument. Bridge calls arrive off the
 * main thread, so view and player work is posted to the UI thread, and the two reused
 * MediaPlayers, the pending recognition callback and the countdown length are shared across calls.
 * onCreate registers the bridge before the page loads 50 ms later, recordScreen must come before
 * stopRecordScreen, and onDestroy releases the players, texture, web view and voice engine.
 */
package com.lorvelix.edu.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.lanvatia.core.CoreType;
import com.lorvelix.edu.R;
import com.lorvelix.edu.configuration.Constants;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.models.RecogniseInfo;
import com.lorvelix.edu.models.RecogniseResult;
import com.lorvelix.edu.models.RecordResult;
import com.lorvelix.edu.models.ResponseData;
import com.lorvelix.edu.models.RoomInfo;
import com.lorvelix.edu.models.ShareData;
import com.lorvelix.edu.repository.impl.H5DataSourceImpl;
import com.lorvelix.edu.ui.tool.RecordHelper;
import com.lorvelix.edu.ui.view.CircleProcessView;
import com.lorvelix.edu.ui.view.MVideoView;
import com.lorvelix.edu.ui.view.WebViewExt;
import com.lorvelix.edu.utils.BusinessManager;
import com.lorvelix.edu.utils.URLDecodeUtil;
import com.lorvelix.edu.utils.UploadUtil;
import com.lorvelix.edu.utils.WeChatShareUtil;
import com.lorvelix.edu.voice.IVoiceEngine;
import com.lorvelix.edu.voice.VoiceEngine;
import com.lorvelix.log.CommonLogger;
import com.lorvelix.network.box.OnProgressUpdateListener;
import com.lorvelix.network.box.upload.UploadCallback;
import com.lorvelix.network.box.upload.UploadTask;
import com.lorvelix.pool.JobManager;
import com.lorvelix.utils.FileUtils;
import com.lorvelix.utils.SystemTool;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Acts as its own SurfaceTextureListener for the full-screen video TextureView, so videoPlayer
 * gets a Surface only once that texture exists and drops it when the texture is destroyed.
 */
public class ReviewActivity extends PermissionActivity implements TextureView.SurfaceTextureListener {
    private String TAG = "ReviewActivity";
    private WebViewExt webView;
    private FrameLayout mVoiceContainer;
    private CircleProcessView voiceProcess;
    private RelativeLayout rlPar;
    private TextureView videoView;
    private MediaPlayer audioPlayer;
    private MediaPlayer videoPlayer;
    private TextureView recordView;
    protected IVoiceEngine mVoiceEngine;
    private ImageView close;
    private MVideoView mvideoview;
    /**
     * Screen width and height in pixels, read once in onCreate. The bridge multiplies the page's
     * fractional sizes and offsets by them, so a width of "0.5" on a 1080-pixel-wide screen
     * becomes 540 pixels.
     */
    private int WIDTH_RATIO;
    private int HEIGHT_RATIO;
    /**
     * Countdown length in seconds for the voice ring. The recognise calls write it before
     * showVoiceTube reads it.
     */
    private int showVoiceTubeTime;

    /**
     * Null when no "room_info" extra was passed. setStar checks for that case, and a "roominfo"
     * request then receives the JSON text null.
     */
    protected RoomInfo mRoomInfo;

    protected Gson gson = new Gson();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        WIDTH_RATIO = SystemTool.getScreenWidth(this);
        HEIGHT_RATIO = SystemTool.getScreenHeight(this);

        webView = findViewById(R.id.web_view);
        rlPar = findViewById(R.id.rl_review_video);
        close = findViewById(R.id.review_video_close);
        // Closing hides the video container and brings the web view back, undoing what playVideo's
        // size-changed listener did. stop() does not fire the completion listener, so the page's
        // callback for that clip is not called.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoPlayer.stop();
                rlPar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });

        videoView = findViewById(R.id.video_view);
        // Registering the listener here lets onSurfaceTextureAvailable attach videoPlayer to this
        // view's texture as soon as it is laid out.
        videoView.setSurfaceTextureListener(this);
        mvideoview = findViewById(R.id.mvideoview);
        voiceProcess = findViewById(R.id.voice_circle);
        mVoiceContainer = findViewById(R.id.layout_voice);
        // Both players are created once and reused. Each play request resets them instead of
        // creating new ones, and onDestroy releases them.
        audioPlayer = new MediaPlayer();
        videoPlayer = new MediaPlayer();

        JsConnectorImpl jsConnector = new JsConnectorImpl();
        // The page reaches every public @JavascriptInterface method of JsConnectorImpl through the
        // global name JavaMethods. onDestroy removes the same name.
        webView.addJavascriptInterface(jsConnector, "JavaMethods");

        mVoiceEngine = VoiceEngine.getInstance();
        //初始化引擎
        mVoiceEngine.initEngine();

        mRoomInfo = (RoomInfo) getIntent().getSerializableExtra("room_info");

        // 稍后加载H5页面
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String reviewUrl = getIntent().getStringExtra("reviewUrl");
                if (!TextUtils.isEmpty(reviewUrl)) {
                    loadUrl(reviewUrl);
                }
            }
        }, 50);

        // 在后台线程清理录屏视频
        Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(SingleSubscriber<? super Void> singleSubscriber) {
                clearVideos();
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    public class JsConnectorImpl {
        private RecordHelper recordHelper;
        private String recognizeCallback;
        private String localVideoPath;
        private boolean isRecording = false;

        @JavascriptInterface
        public void getLocalDataByApp(String param, String callback) {
            Log.i("js----", "getLocalDataByApp---" + param);
            if (param.equals("userinfo")) {
                callback(callback, gson.toJson(DataCenter.getInstance().userInfo));
            } else if (param.equals("roominfo")) {
                callback(callback, gson.toJson(mRoomInfo));
            }
        }

        @JavascriptInterface
        public void requestDataByApp(String method, String protocol, String host, String path, String body, final String callback) {
            Log.i("js----", "requestDataByApp");
            H5DataSourceImpl h5 = new H5DataSourceImpl();
            h5.doH5Method(method, protocol, host, path, body, new Subscriber<String>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Log.e("JsConnector", "requestDataByApp-error", e);
                    callbackError(callback);
                }

                @Override
                public void onNext(String s) {
                    callback(callback, s);
                }
            });
        }

        @JavascriptInterface
        public void playAudio(String data, final String callback, String status) {
            Log.i("js----", "playAudio---->" + data + "---" + status);
            if (Integer.valueOf(status).intValue() != 1) {
                data = null;
            }
            if (!TextUtils.isEmpty(data)) {
                if (audioPlayer == null) {
                    return;
                }
                // reset returns the reused player to the idle state that setDataSource requires
                // and discards whatever was playing before.
                audioPlayer.reset();
                try {
                    audioPlayer.setDataSource(data);
                    // Playback starts only after asynchronous preparation, so a network source
                    // does not block the bridge thread. The callback fires, with an empty string,
                    // only when playback reaches its end.
                    audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            audioPlayer.start();
                        }
                    });
                    audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            callback(callback, "");
                        }
                    });
                    audioPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @JavascriptInterface
        public void stopAudio(String data) {
            Log.i("js----", "stopAudio");
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
        }

        @JavascriptInterface
        public void playVideo(final String data, final String callback, String status, final int currentTime) {
            Log.i("js----", "playVideo--->" + data + "---currentTime:" + currentTime);
            if (!TextUtils.isEmpty(data)) {
                videoPlayer.reset();
                try {
                    videoPlayer.setDataSource(data);
                    videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            //设置暂停播放以后从哪里播放
                            if (currentTime > 0) {
                                // currentTime is in seconds while seekTo takes milliseconds, so 12
                                // becomes 12000. Starting in onSeekComplete keeps the clip from
                                // playing from zero before the jump, and the close button appears
                                // only then.
                                videoPlayer.seekTo(currentTime * 1000);
                                videoPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                    @Override
                                    public void onSeekComplete(MediaPlayer mp) {
                                        videoPlayer.start();
                                        close.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                videoPlayer.start();
                                close.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // When the clip ends, the page is notified with an empty string and the web
                    // view replaces the video container again.
                    videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            callback(callback, "");
                            rlPar.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                        }
                    });
                    // The first known video size fits the clip into videoView and hides the web
                    // view, so the page disappears only once the player reports real dimensions.
                    videoPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                        @Override
                        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                            int videoHeight = videoPlayer.getVideoHeight();
                            int videoWidth = videoPlayer.getVideoWidth();
                            updateTextureViewSizeCenter(videoWidth, videoHeight);
                            webView.setVisibility(View.GONE);
                        }
                    });
                    videoPlayer.prepareAsync();
                    // The container is shown about 100 ms after preparation begins, whether or not
                    // preparation has finished by then.
                    videoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rlPar.setVisibility(View.VISIBLE);
                        }
                    }, 100);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @JavascriptInterface
        public void stopVideo(String data) {
            Log.i("js----", "stopVideo");
            // Stops the player without hiding the container or notifying the page. Only the close
            // button and the completion listener restore the web view.
            videoPlayer.stop();
        }

        @JavascriptInterface
        public void recordScreen(String width, String height, String top, String left) {
            Log.i(TAG, "recordScreen: -----recordScreen---");
            //在这里开始录屏
            isRecording = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final int oWidth = (int) (Double.valueOf(width) * WIDTH_RATIO);
                    final int oHeight = (int) (Double.valueOf(height) * HEIGHT_RATIO);
                    final int oTop = (int) (Double.valueOf(top) * HEIGHT_RATIO);
                    final int oLeft = (int) (Double.valueOf(left) * WIDTH_RATIO);
                    if (recordView == null) {
                        recordView = (TextureView) findViewById(R.id.record_view);
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) recordView.getLayoutParams();
                        layoutParams.width = oWidth;
                        layoutParams.height = oHeight;
                        layoutParams.leftMargin = oLeft;
                        layoutParams.topMargin = oTop;
                        recordView.setLayoutParams(layoutParams);
                        // 先设置录屏视图的位置，再延时创建录屏助手
                        recordView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                recordHelper = new RecordHelper(ReviewActivity.this, recordView);
                            }
                        }, 50);
                    } else {
                        recordHelper.record(oWidth, oHeight);
                    }

                    // Runs on both paths and reveals the recording view about 100 ms after it is
                    // positioned.
                    recordView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recordView.setVisibility(View.VISIBLE);
                        }
                    }, 100);
                }
            });
        }

        @JavascriptInterface
        public void stopRecordScreen(final String callback) {
            Log.i(TAG, "stopRecordScreen: ------stopRecordScreen-----" + recordHelper.getRecordLocalPath());
            //在这里结束录屏
            recordHelper.release();
            isRecording = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    localVideoPath = recordHelper.getRecordLocalPath();
                    String videoName = getFileName(localVideoPath);
                    final String netImgLocalPath = getRecordDir() + File.separator + System.currentTimeMillis() + ".png";
                    String netImgName;
                    // If getFirstFrame throws, the method returns here, so the page is not called
                    // back and nothing is uploaded.
                    try {
                        netImgName = getFirstFrame(netImgLocalPath, localVideoPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, "run: =====Exception=========");
                        return;
                    }

                    // The page gets the video name, its local path and the thumbnail's name right
                    // away, before either file is uploaded.
                    RecordResult result = new RecordResult(videoName, localVideoPath, netImgName);
                    callback(callback, gson.toJson(result));

                    // Both files are uploaded two seconds after the reply, with no upload
                    // callback, so the page is not told when or whether they arrive. uploadRecord
                    // derives each remote name from the local path.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            uploadRecord(netImgLocalPath, null);
                            uploadRecord(localVideoPath, null);
                        }
                    }, 2000);
                }
            });
        }

        /**
         * Saves one frame of the video at path as a PNG at netImgLocalPath and returns that
         * image's upload file name. A data-source error is only logged. Failures while compressing
         * or writing are caught too, including a null frame, so the name can come back for a file
         * that was never written.
         */
        private String getFirstFrame(String netImgLocalPath, String path) throws Exception {
            Bitmap bmp = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // getFrameAtTime with no time argument lets the retriever pick a representative frame.
            bmp = retriever.getFrameAtTime();
            String imgName = getFileName(netImgLocalPath);
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 does not change the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] bitmapByte = baos.toByteArray();
                FileOutputStream fos = new FileOutputStream(netImgLocalPath);
                fos.write(bitmapByte);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return imgName;
        }

        @JavascriptInterface
        public void createVideoView(String param, final String width, final String height, final String top, final String left) {
            Log.i(TAG, "createVideoView: ---->>" + param + "--->>width==" + width);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final int oWidth = (int) (Double.valueOf(width) * WIDTH_RATIO);
                    final int oHeight = (int) (Double.valueOf(height) * HEIGHT_RATIO);
                    final int oTop = (int) (Double.valueOf(top) * HEIGHT_RATIO);
                    final int oLeft = (int) (Double.valueOf(left) * WIDTH_RATIO);

                    // Hides the recording view and shows mvideoview a second time, 100 ms after
                    // prepare and play have run.
                    mvideoview.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (recordView != null) {
                                recordView.setVisibility(View.GONE);
                            }
                            mvideoview.setVisibility(View.VISIBLE);
                        }
                    }, 100);

                    if (mvideoview.getVisibility() == View.GONE) {
                        mvideoview.setVisibility(View.VISIBLE);
                    }

                    JsonArray arr = gson.fromJson(param, JsonArray.class);

                    // The array size becomes the view's maximum count, so the view knows how many
                    // clips the list holds.
                    prepare(oWidth, oHeight, oTop, oLeft, arr.size());
                    try {
                        play(arr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        private void prepare(int width, int height, int top, int left, int size) {
            // width、height为视图大小，top、left为视图位置
            mvideoview.setVideoViewWH(width, height, left, top)
                    .setFixedSize(width, height)
                    .prepare()
                    .setMaxCount(size);
        }

        /**
         * Plays the clip at the index mvideoview reports and registers itself as the completion
         * handler, so each finished clip calls play again with the same array. Moving on to the
         * next clip relies on that index changing inside MVideoView. Clip 0 only shows the play
         * button and waits for a tap, while later clips start at once. An index at or past the
         * array size makes arr.get throw, and the callers catch and log that.
         */
        private void play(final JsonArray arr) throws Exception {
            final int index = mvideoview.getIndex();
            String path = arr.get(index).getAsString();
            mvideoview.settVideoPath(path)
                    .setOnComplete(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            try {
                                play(arr);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d(TAG, "record: =====Exception==========");
                            }
                        }
                    });
            if (index == 0) {
                mvideoview.showPlayBtn();
            } else {
                mvideoview.start();
            }
        }

        @JavascriptInterface
        public void clearVideoView() {
            Log.i(TAG, "clearVideoView: ----clearVideoView------");
            // Ignored while a recording is active, so the recording view is not hidden
            // mid-capture. Otherwise the recording view is hidden and the clip list is stopped and
            // hidden.
            if (isRecording) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (recordView != null) {
                        recordView.setVisibility(View.GONE);
                    }
                    if (mvideoview != null) {
                        mvideoview.stop();
                        mvideoview.setVisibility(View.GONE);
                    }
                }
            });
        }

        @JavascriptInterface
        public void recogniseVoiceDebug(String param, String callback) {
            Log.i(TAG, "recogniseVoiceDebug: ------data:" + param);
            RecogniseInfo info = gson.fromJson(param, RecogniseInfo.class);

            recognizeCallback = callback;
            showVoiceTubeTime = info.time;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback(recognizeCallback, gson.toJson(new RecogniseResult(80)));
                }
            }, (info.time + 2) * 1000);
        }

        @JavascriptInterface
        public void jsLog(String param) {
            Log.i("js----", "jsLog-----" + param);
        }

        @JavascriptInterface
        public void recogniseVoice(String param, String callback, int io) {
            Log.i("js----", "recogniseVoice------");
            final RecogniseInfo info = gson.fromJson(param, RecogniseInfo.class);

            recognizeCallback = callback;
            showVoiceTubeTime = info.time;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showVoiceTube();
                }
            });

            if (io == 1) {
                String recordId = String.valueOf(System.currentTimeMillis());
                mVoiceEngine.startRecord(recordId, info.source, info.isWord() ? CoreType.en_word_score : CoreType.en_sent_score, info.time * 1000, evaluate);
            } else {
                mVoiceEngine.startRecord(info.source, info.isWord() ? CoreType.en_word_score : CoreType.en_sent_score, info.time * 1000, evaluate);
            }
        }

        @JavascriptInterface
        public void recogniseVoiceStop(String callback) {
            Log.i("js-----", "recogniseVoiceStop");
            // Any result evaluate delivers after this point goes to this callback, replacing the
            // one given to recogniseVoice.
            recognizeCallback = callback;
            mVoiceEngine.stopRecord();
        }

        @JavascriptInterface
        public void backToApp() {
            finish();
        }

        @JavascriptInterface
        public void setStar(int count, String iconUrl) {
            // 体验课页面没有房间，星星无处可记
            if (mRoomInfo == null) return;
            // Records stars for the current room through BusinessManager. roomId is parsed as an
            // int, so a non-numeric id throws NumberFormatException.
            BusinessManager.getInstance().userAddStars(Integer.parseInt(mRoomInfo.roomId), count, iconUrl, null, null);
        }

        @JavascriptInterface
        public void getEnvironment(String callback) {
            // Always reports environment "1" inside the ResponseData JSON.
            callback(callback, gson.toJson(new ResponseData.Builder().setEnvironment("1").create()));
        }

        @JavascriptInterface
        public void shareToWechat(final String params) {
            final ShareData shareData = gson.fromJson(params, ShareData.class);
            JobManager.getInstance().submitRunnable(new Runnable() {
                @Override
                public void run() {
                    byte[] thumb = URLDecodeUtil.bmpToByteArray(URLDecodeUtil.getBitmapFromURL(URLDecodeUtil.toURLDecoded(shareData.shareImg)));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String url = URLDecodeUtil.toURLDecoded(shareData.shareLink);
                            String title = URLDecodeUtil.toURLDecoded(shareData.shareTitle);
                            String description = URLDecodeUtil.toURLDecoded(shareData.shareDesc);
                            WeChatShareUtil weChatUtil = WeChatShareUtil.getInstance(ReviewActivity.this);
                            if (weChatUtil.isSupportWX()) {
                                // 1: 分享到朋友圈
                                weChatUtil.shareUrl(url, title, thumb, description, 1);
                            } else {
                                Toast.makeText(ReviewActivity.this, "微信版本不支持分享到朋友圈", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }

        /**
         * Delivers param to the page function named by callback by loading a javascript: URL on
         * the UI thread, and drops empty or "undefined" names. Escaped newline pairs, a backslash
         * followed by n or r as Gson writes them inside strings, are removed. The text is then
         * URL-encoded as UTF-8 and wrapped in single quotes, so quotes in the JSON cannot end the
         * JS string and the page must decode it. For example {"a":1} becomes
         * cb('%7B%22a%22%3A1%7D'), and spaces become '+'.
         */
        private void callback(final String callback, final String param) {
            Log.i(TAG, "callback: ----->>" + callback + "-----" + param);
            if (TextUtils.isEmpty(callback) || ("undefined".equals(callback))) {
                return;
            }
            ReviewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String url = "javascript:" + callback + "('" + URLEncoder.encode(param.replace("\\n", "").replace("\\r", ""), "utf-8") + "')";
                        Log.i("js----", "callback--->" + url);
                        loadUrl(url);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        callbackError(callback);
                    }
                }
            });
        }

        /**
         * Calls the page function with no argument. This is the form the page receives on a
         * requestDataByApp error or an encoding failure.
         */
        private void callbackError(final String method) {
            loadUrl("javascript:" + method + "()");
        }

        /**
         * Returns null when UploadUtil cannot derive a name, so RecordResult may carry null names.
         */
        private String getFileName(String path) {
            try {
                return UploadUtil.getUploadFileName(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Queues an upload of path on JobManager, to the public URL that UploadUtil builds from
         * the file name. Every file is tagged as AUDIO, including PNG thumbnails and screen
         * videos. callback may be null; any setup error is logged and nothing is queued.
         */
        private void uploadRecord(final String path, final UploadCallback callback) {
            try {
                String name = UploadUtil.getUploadFileName(path);
                UploadTask task = new UploadTask(path, UploadUtil.getUploadUrlWithFilename(name), UploadTask.AccessType.PUBLIC,
                        UploadTask.FileType.AUDIO, null, Constants.getCommonPublicHeaders());
                task.setProgressListener(uploadProgressListener);
                task.setUpLoadCallback(callback);
                JobManager.getInstance().submitRunnable(task);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Shared by every upload, and it only logs progress.
         */
        private OnProgressUpdateListener uploadProgressListener = new OnProgressUpdateListener() {
            @Override
            public void onProgressUpdate(long total, int curpos) {
                CommonLogger.d("onProgressUpdate---->total:" + total + "======curpos:" + curpos);
            }
        };

        /**
         * Receives the engine's outcome for the latest recogniseVoice call and answers each result
         * or error through recognizeCallback. Record-state changes are ignored.
         */
        private VoiceEngine.EvaluateCallback evaluate = new VoiceEngine.EvaluateCallback() {
            @Override
            public void onRecordState(boolean start) {

            }

            @Override
            public void onEvaluateResult(final String score, String text) {
                Log.i("js----", "recogniseVoice----" + text + "--" + score);
                if (!TextUtils.isEmpty(text) && !text.contains("test")) {
                    final String path = mVoiceEngine.getAudioPath(text);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            uploadRecord(path, new UploadCallback() {
                                @Override
                                public void onUploadComplete(String url) {
                                    String[] names = url.split("/");
                                    String name = names[names.length - 1];
                                    RecogniseResult result = new RecogniseResult(Integer.parseInt(score));
                                    result.path = url;
                                    result.name = name;
                                    callback(recognizeCallback, gson.toJson(result));
                                }

                                @Override
                                public void onUploadErro(String error) {
                                    Log.i("js----", "onUploadErro: --->>error:" + error);
                                    callback(recognizeCallback, gson.toJson(new RecogniseResult(Integer.parseInt(score))));
                                }
                            });
                        }
                    });
                } else {
                    RecogniseResult result = new RecogniseResult(Integer.parseInt(score));
                    callback(recognizeCallback, gson.toJson(result));
                }
            }

            @Override
            public void onError(String errMsg) {
                Log.i("js----", "recogniseVoice---errMsg---" + errMsg);
                // Engine errors reach the page as a score of 0 with no path or name.
                callback(recognizeCallback, gson.toJson(new RecogniseResult(0)));
            }
        };
    }

    /**
     * Null-checked because onDestroy clears webView, after which bridge replies and delayed posts
     * load nothing.
     */
    public void loadUrl(final String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Must run on the UI thread, which recogniseVoice arranges. The ring counts down
     * showVoiceTubeTime seconds, and when the animation ends it clears its drawing and hides the
     * container again.
     */
    public void showVoiceTube() {
        mVoiceContainer.setVisibility(View.VISIBLE);
        voiceProcess.startCountDown(showVoiceTubeTime, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                voiceProcess.clearCanvas();
                mVoiceContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fits a width by height video into videoView, centred and without distortion. TextureView
     * stretches its content to its bounds, so the preScale undoes that stretch and the
     * preTranslate centres the frame at its native size. The postScale around the view centre then
     * enlarges it by the smaller of the two view-to-video ratios.
     */
    private void updateTextureViewSizeCenter(float width, float height) {
        int sWidth = videoView.getWidth();
        int sHeight = videoView.getHeight();

        float dx = (sWidth - width) / 2;
        float dy = (sHeight - height) / 2;

        // 取宽、高缩放比中较小的一个，保证视频完整显示
        float scale;
        // For a 1080 by 1920 view and a 640 by 360 video, the ratios are 1.6875 and about 5.33, so
        // scale is 1.6875. The frame is moved by (220, 780) to centre it, then scaled to 1080 by
        // 607.5, leaving empty bands above and below.
        if (sWidth / width >= sHeight / height) {
            scale = sHeight / height;
        } else {
            scale = sWidth / width;
        }

        float sx = sWidth / 2;
        float sy = sHeight / 2;

        float scaleX = width / sWidth;
        float scaleY = height / sHeight;

        // Pre operations apply to points first, so a point is scaled by scaleX and scaleY, then
        // shifted by dx and dy, then scaled by scale around (sx, sy).
        Matrix matrix = new Matrix();
        matrix.preTranslate(dx, dy);
        matrix.preScale(scaleX, scaleY);
        matrix.postScale(scale, scale, sx, sy);
        videoView.setTransform(matrix);
        videoView.postInvalidate();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Players are reset, released and nulled, so playAudio's null check turns away later
        // requests. The texture is released here because onSurfaceTextureDestroyed returns false.
        // The JS interface is removed before the web view is destroyed, and the voice engine is
        // shut down last. Errors while releasing the texture or the web view are ignored.
        super.onDestroy();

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

        try {
            if (videoView.getSurfaceTexture() != null) {
                videoView.getSurfaceTexture().release();
            }
            videoView = null;
        } catch (Exception e) {
        }

        if (webView != null) {
            try {
                webView.removeJavascriptInterface("JavaMethods");
                webView.destroy();
                webView = null;
            } catch (IllegalArgumentException e) {
            }
        }

        if (mVoiceEngine != null) {
            mVoiceEngine.destroyEngine();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureAvailable: --------");
        try {
            // Detaches any earlier surface before the new one is set. Exceptions, for example from
            // a released player, are ignored.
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
            videoPlayer.setSurface(null);
        } catch (Exception e) {
            Log.d("Classfragment", "player engine has not been initialized or has been released");
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself; onDestroy
        // releases it instead.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Deletes only the entries directly inside the record folder, without recursing, so a
     * subfolder goes only if it is already empty. onCreate runs this on an io thread.
     */
    private void clearVideos() {
        File recordFolder = new File(getRecordDir());
        if (recordFolder.isDirectory()) {
            File[] files = recordFolder.listFiles();
            for (File file : files) {
                file.delete();
            }
        }
    }

    private String getRecordDir() {
        // Builds the folder path by appending "VideoRecord" to the app root path, and creates the
        // folder with its parents if it does not exist. Every caller triggers that check.
        String dirName = FileUtils.getAppRootPath("StarEnglish") + "VideoRecord";
        File dir = new File(dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dirName;
    }
}
