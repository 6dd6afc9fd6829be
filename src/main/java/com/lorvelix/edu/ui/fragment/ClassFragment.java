/*
 * Hosts one lesson screen: a WebView that shows a courseware page, a doodle layer, a TextureView
 * for video, and a voice-recognition overlay. Setup in onViewCreated takes the ware from the
 * hosting BaseClassActivity and downloads it if its files are not complete. When the files are
 * ready, rc4ToFile decrypts the ".rc4" files on an IO thread and loads index.html into the WebView
 * on the main thread. Doodle strokes pass both ways through the host's ClassInterface. The host
 * drives playback, voice prompts and JavaScript calls through the public methods. onDetach
 * releases the media, surface, WebView and doodle view.
 */
package com.lorvelix.edu.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.models.ClassInfo;
import com.lorvelix.edu.models.DoodleInfo;
import com.lorvelix.edu.models.WareInfo;
import com.lorvelix.edu.ui.activity.BaseClassActivity;
import com.lorvelix.edu.ui.controller.MultiMediaController;
import com.lorvelix.edu.ui.tool.DownloadClassManager;
import com.lorvelix.edu.ui.tool.DownloadManager;
import com.lorvelix.edu.ui.view.CircleProcessView;
import com.lorvelix.edu.ui.view.WebViewExt;
import com.lorvelix.edu.ui.view.doodle.DoodlePaintView;
import com.lorvelix.edu.ui.view.doodle.PaintViewCallBack;
import com.lorvelix.network.box.OnProgressUpdateListener;
import com.lorvelix.utils.FileUtils;
import com.lorvelix.utils.RC4;
import com.lorvelix.utils.SystemTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ClassFragment extends BaseFragment {

    private WebViewExt webView;
    private TextView tvStart, tvProgress;
    private ProgressBar progressBar;
    private LinearLayout llTeacherBtns;
    private ClassInterface classInterface;
    private DoodlePaintView doodlePaintView;

    /**
     * Background colours for the download cover, picked by wareInfo.bgId; an index outside the
     * array is caught where the colour is applied.
     */
    private String[] colors = new String[]{"#ffffff", "#1047ff", "#fd4945", "#ffa900", "#00d994", "#3e68ff"};
    private TextureView videoView;
    private MultiMediaController multiMediaController;
    private FrameLayout mVoiceContainer;
    private CircleProcessView voiceProcess;

    private FrameLayout mWebContainer;

    /**
     * Only btn_doodle and btn_clear have a case; clicks on btn_reward and btn_sticker pass through
     * the switch and do nothing here.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_doodle:
                    // 涂鸦
                    doodlePaintView.setCanDraw(true);
                    break;
                // Clearing wipes the local canvas, turns drawing off again and asks the host to
                // clear the doodle as well.
                case R.id.btn_clear:
                    doodlePaintView.clear();
                    doodlePaintView.setCanDraw(false);
                    if (classInterface != null) {
                        classInterface.clearDoodle();
                    }
                    break;
            }
        }
    };

    /**
     * Y position of the voice container, read on the first recogniseVoice call; -1 means not read
     * yet.
     */
    private float postionVoice = -1;
    private WareInfo wareInfo;
    private ClassInfo classInfo;

    /**
     * Registered with the host in onViewCreated so doodle commands from the host reach the local
     * DoodlePaintView.
     */
    private ClassInterface.ClassCallback callback = new ClassInterface.ClassCallback() {

        @Override
        public void receiveDoodleInfo(DoodleInfo doodleInfo) {
            doodlePaintView.setDoodleInfo(doodleInfo);
        }

        @Override
        public void clearDoodleInfo() {
            doodlePaintView.clear();
        }
    } ;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_class, container, false);
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        llTeacherBtns = (LinearLayout) findViewById(R.id.ll_btn_teacher);

        mWebContainer = (FrameLayout) findViewById(R.id.web_view_container);

        // Built in code with the application context and then added to the container, so the
        // WebView is not tied to the hosting activity's context.
        webView = new WebViewExt(getContext().getApplicationContext(), null);
        multiMediaController = new MultiMediaController();
        mWebContainer.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        videoView = (TextureView) findViewById(R.id.video_view);
        // The controller gets this TextureView's surface events, which it needs to render video
        // onto it.
        videoView.setSurfaceTextureListener(multiMediaController);
        tvStart = (TextView) findViewById(R.id.tv_start);
        tvProgress = (TextView) findViewById(R.id.tv_progress);
        progressBar = (ProgressBar) findViewById(R.id.progress_view);
        doodlePaintView = (DoodlePaintView) findViewById(R.id.doodle_view);
        doodlePaintView.setUpView(llTeacherBtns);
        doodlePaintView.setCanDraw(false);
        voiceProcess = (CircleProcessView) findViewById(R.id.voice_circle);
        mVoiceContainer = (FrameLayout) findViewById(R.id.layout_voice);

        findViewById(R.id.btn_doodle).setOnClickListener(clickListener);
        findViewById(R.id.btn_reward).setOnClickListener(clickListener);
        findViewById(R.id.btn_clear).setOnClickListener(clickListener);
        findViewById(R.id.btn_sticker).setOnClickListener(clickListener);

        // Both host checks are type tests; a host that fails either one leaves classInterface or
        // wareInfo/classInfo null.
        if (getActivity() instanceof ClassInterface) {
            classInterface = (ClassInterface) getActivity();
            classInterface.setCallback(callback);
        }

        if(getActivity() instanceof  BaseClassActivity){
            wareInfo = ((BaseClassActivity) getActivity()).getWareInfo();
            classInfo = ((BaseClassActivity) getActivity()).getClassInfo();
        }

        // Exposes the host's connector to page scripts under the global name JavaMethods; onDetach
        // removes the same name.
        webView.addJavascriptInterface(classInterface.getJsConnetor(), "JavaMethods");
        // Only teachers see the doodle buttons and send each finished stroke to the host; students
        // only receive strokes through callback.
        if (DataCenter.getInstance().userInfo.isTeacher()) {
            llTeacherBtns.setVisibility(View.VISIBLE);
            doodlePaintView.setCallBack(new PaintViewCallBack() {
                @Override
                public void onTouchDown() {

                }

                @Override
                public void onHasDraw(DoodleInfo doodleInfo) {
                    // 发送画画消息
                    if(classInterface != null){
                        classInterface.sendDoodleInfo(doodleInfo);
                    }
                }


            });
        } else {
            llTeacherBtns.setVisibility(View.GONE);
        }
        // With no ware there is nothing to download or show, so the method stops after the doodle
        // setup.
        if (wareInfo == null) {
            return;
        }
        // Files already complete go straight to decryption; otherwise a cover with the lesson
        // number and name stays up during the download.
        if (DownloadManager.checkFileIsComplete(wareInfo.downloadUrl)) {
            ready();
        } else {
            tvStart.setVisibility(View.VISIBLE);
            tvProgress.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            tvProgress.setText("");
            tvStart.setText("Lesson " + wareInfo.wareOrder + "\n" + wareInfo.wareName);
            // Colors.parseColor and the array lookup can both throw; the cover then keeps its
            // default background.
            try {
                tvStart.setBackgroundColor(Color.parseColor(colors[wareInfo.bgId]));
            } catch (Exception e) {
                e.printStackTrace();
            }
            /**
             * 下载并通知页面更新进度
             */
            DownloadClassManager.getInstance().download(wareInfo.downloadUrl, new OnProgressUpdateListener() {
                // Download callbacks are not assumed to run on the main thread, so each one hands
                // its UI work to post().
                @Override
                public void onProgressUpdate(long total, int curPos) {
                    Log.i("download----", "onProgressUpdate----?");
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Worked example: curPos 512 of total 2048 gives 512 / 2048f = 0.25,
                            // times 100, cast to 25 percent.
                            int progress = (int) (curPos / (float) total * 100);
                            progressBar.setProgress(progress);
                            tvProgress.setText("课件正在下载中..." + progress + "%");
                        }
                    });
                }
            }, new DownloadManager.DownLoadCallBack() {
                // ready() touches views, so it is posted to the main thread instead of running in
                // the download callback.
                @Override
                public void onDownLoadComplete() {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            ready();
                        }
                    });
                }

                // On failure the progress bar is hidden and only an error message stays on the
                // cover.
                @Override
                public void onDownLoadError() {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            tvProgress.setText("课件下载失败，请退出后重新进入");
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDetach() {
        // Media is released first, then the surface it draws to, then the WebView and the doodle
        // view.
        multiMediaController.release();
        try {
            // videoView is set to null here, which is why the delayed Runnable in playVideo checks
            // for null.
            if(videoView.getSurfaceTexture() != null){
                videoView.getSurfaceTexture().release();
            }
            videoView = null;
        }catch (Exception e){

        }
        // The JS interface is removed before the WebView is cleared and destroyed; an
        // IllegalArgumentException from these calls is ignored.
        if (webView != null) {
            try {
                webView.removeJavascriptInterface("JavaMethods");
                mWebContainer = null;
                webView.clearView();
                webView.clearHistory();
                webView.clearCache(true);
                webView.removeAllViews();
                webView.destroy();
                webView = null;
            } catch (IllegalArgumentException e) {
            }
        }
        if (doodlePaintView != null) {
            doodlePaintView.release();
        }
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("Classfragment", "onDestroyView");
    }

    /**
     * Hides the download UI and starts decrypting; it runs both after a completed download and
     * when files were already complete.
     */
    private void ready() {
        progressBar.setVisibility(View.GONE);
        tvProgress.setVisibility(View.GONE);
        tvStart.setVisibility(View.GONE);
        rc4ToFile();
    }

    /**
     * Emits at most one item, the bytes of index.html. Each "x.rc4" file in the html folder is
     * decrypted into a plain "x" beside it. The page is loaded from that folder so its relative
     * links find the decrypted files.
     */
    private void rc4ToFile() {
        Observable.create(new Action1<Emitter<Object>>() {
            @Override
            public void call(Emitter<Object> objectEmitter) {
                BufferedSource bufferedSource = null;
                BufferedSink bufferedSink = null;
                byte[] values = null;
                // 页面在其余文件都解密后再加载
                byte[] index = null;
                String path = DownloadManager.getResPath(wareInfo.downloadUrl)
                        + File.separator + "html";
                // A missing html folder means nothing is emitted and the WebView stays empty.
                if (FileUtils.isFileExist(path)) {
                    File[] files = new File(path).listFiles();
                    try {
                        for (int i = 0; i < files.length; i++) {
                            String filePath = path + "/" + files[i].getName();
                            // Example: ".../html/app.js.rc4" becomes ".../html/app.js", the path
                            // the decrypted bytes are written to.
                            String fileLocalPath = filePath.replace(".rc4", "");
                            Log.d("====", filePath + "==========");
                            if (filePath.contains("rc4")) {
                                // When FileUtils.createFile reports failure, the file is skipped:
                                // nothing is decrypted or written for it, and it cannot supply the
                                // page.
                                if (!FileUtils.createFile(fileLocalPath)) {
                                    continue;
                                }
                                bufferedSource = Okio.buffer(Okio.source(files[i]));
                                // Each file is read whole into memory, then decrypted with the
                                // ware's rc4Secret key.
                                values = bufferedSource.readByteArray();
                                bufferedSource.close();
                                // 需要解密文件
                                values = RC4.decryRC4(values, wareInfo.rc4Secret);
                                // An encrypted index.html is kept in memory in its decrypted form,
                                // so the page does not have to be read back from disk.
                                if(fileLocalPath.contains("index.html")){
                                    index = values;
                                }
                                bufferedSink = Okio.buffer(Okio.sink(new File(fileLocalPath)));
                                bufferedSink.write(values);
                                bufferedSink.flush();
                                bufferedSink.close();
                            } else if (filePath.contains("index.html")) {
                                // 不需要解密文件
                                bufferedSource = Okio.buffer(Okio.source(files[i]));
                                // A plain index.html needs no decryption and is used as it is.
                                values = bufferedSource.readByteArray();
                                bufferedSource.close();
                                index = values;
                            }
                        }
                        // Emission waits until the loop has finished, so every decrypted sibling
                        // file is on disk before the page loads.
                        if (index != null) {
                            objectEmitter.onNext(index);
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    } finally {
                        // Closes whichever stream an exception left open; streams already closed
                        // in the loop are closed a second time here.
                        try {
                            if (bufferedSink != null) {
                                bufferedSink.close();
                            }
                            if (bufferedSource != null) {
                                bufferedSource.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    // Runs on the main thread because of observeOn, as loadDataWithBaseURL
                    // requires; decoding or loading errors are only printed.
                    @Override
                    public void call(Object o) {
                        try {
                            byte[] fileStr = (byte[]) o;
                            // The base URL ends in "html/" so relative paths in the page resolve
                            // against the folder the files were decrypted into.
                            webView.loadDataWithBaseURL("file://" + DownloadManager.getResPath(wareInfo.downloadUrl) + File.separator + "html/", new String(fileStr, "utf-8"), "text/html", "utf-8", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }


    /**
     * Runnables are dropped when the fragment has no view, so download callbacks that arrive after
     * the view is gone do nothing.
     */
    private void post(Runnable runnable) {
        if (getView() != null) {
            getView().post(runnable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private AssetFileDescriptor fileDescriptor;

    /**
     * The descriptor is opened once and cached in fileDescriptor; later calls pass that cached
     * descriptor to the controller.
     */
    public void playEffect(int resId) {
        if (fileDescriptor == null) {
            fileDescriptor = getContext().getResources().openRawResourceFd(resId);
        }
        multiMediaController.playEffect(fileDescriptor);
    }

    /**
     * Playback starts at once, but the TextureView is shown 300 ms later; the null check covers a
     * detach during that delay.
     */
    public void playVideo(String path, int currentTime, MediaPlayer.OnCompletionListener onCompletionListener) {
        multiMediaController.playVideo(path, currentTime, onCompletionListener);
        videoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(videoView != null){
                    videoView.setVisibility(View.VISIBLE);
                }
            }
        }, 300);
    }

    /**
     * Acts only while the video is visible, so a call when no video is showing does not reach the
     * controller.
     */
    public void stopVideo() {
        if(videoView.getVisibility() == View.VISIBLE){
            videoView.setVisibility(View.GONE);
            multiMediaController.stopVideo();
        }
    }

    public void playAudio(String path, MediaPlayer.OnCompletionListener onCompletionListener) {
        multiMediaController.playAudio(path,onCompletionListener);
    }

    public void stopAudio(String id){
        multiMediaController.stopAudio();
    }

    public void playBackground(String path, MediaPlayer.OnCompletionListener onCompletionListener){
        multiMediaController.playBackground(path,onCompletionListener);
    }


    public void stopBackground(){
        multiMediaController.stopBackground();
    }

    /**
     * The container drops in from 350 dp above its resting Y, grows from 0 through 0.5 to full
     * size and fades in over one second with overshoot. After that a countdown of time runs and
     * then hides it, unless time is 0.
     */
    public void recogniseVoice(final int time) { // 识别时间, 0 不自动隐藏
        mVoiceContainer.setVisibility(View.VISIBLE);
        // The resting Y is read only once; later calls reuse it instead of a position an earlier
        // animation may have moved.
        if (postionVoice == -1) {
            postionVoice = mVoiceContainer.getY();
        }
        // Example: resting Y 800 px and dip2px giving 700 px for 350 dp (density 2) animate
        // translationY from 100 to 800.
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat("translationY", postionVoice - SystemTool.dip2px(getContext(), 350), postionVoice);
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0, 1.0f);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0, 0.5f, 1.0f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0, 0.5f, 1.0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mVoiceContainer, translationY, scaleX, scaleY, alpha).setDuration(1000);
        animator.setInterpolator(new OvershootInterpolator());
        animator.start();
        // The listener is added after start(), which still works because the end event comes a
        // second later.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // When the countdown finishes, the circle is cleared and the container hidden;
                // stopRecogniseVoice hides it early and stops the countdown.
                if (voiceProcess != null && time != 0) {
                    voiceProcess.startCountDown(time, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            voiceProcess.clearCanvas();
                            mVoiceContainer.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    public void stopRecogniseVoice(){
        mVoiceContainer.setVisibility(View.GONE);
        if(voiceProcess != null){
            voiceProcess.stopCountDown();
        }
    }

    public void loadUrl(String url) {
        if(webView != null){
            webView.loadUrl(url);
        }
    }

    /**
     * Posted to the WebView's queue so the call runs on its thread. The content is URL-encoded so
     * characters such as quotes cannot end the single-quoted JavaScript argument. Example: "a b"
     * is passed as "a+b".
     */
    public void callJs(final String content) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The replace calls remove the two-character sequences backslash-n and
                    // backslash-r, not real newline characters; any failure is ignored.
                    webView.loadUrl("javascript:appCallJsMethod('" + URLEncoder.encode(content.replace("\\n", "").replace("\\r", ""), "utf-8") + "')");
                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * Implemented by the hosting activity. It takes the fragment's callback for incoming doodles,
     * receives outgoing strokes and clears, and supplies the object exposed to page scripts.
     */
    public interface ClassInterface {

        void setCallback(ClassCallback callback);

        void sendDoodleInfo(DoodleInfo doodleInfo);

        void clearDoodle();

        JsonConnector getJsConnetor();

        public interface ClassCallback {
            void receiveDoodleInfo(DoodleInfo doodleInfo); // 收到画画命令

            void clearDoodleInfo(); // 清除画画
        }

        public interface JsonConnector {

        }
    }
}
