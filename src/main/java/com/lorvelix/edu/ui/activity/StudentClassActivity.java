/*
 * Runs the student side of a live class: it shows the teacher and self avatars, runs a
 * front-camera preview on a TextureView, joins the live room and retries when that fails, and
 * tracks online time. Role-2 users get a grade bar and no camera, while other users get the
 * preview through PreviewCallback once the surface exists. Room join, IM connection, network and
 * on-mic callbacks toggle overlay views whose visibility also drives later choices. Examples are
 * the teacher placeholder, which picks which network banner is used, and the invited container,
 * which blocks preview reopening in onStart.
 */
package com.lorvelix.edu.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.engine.ImageEngine;
import com.lorvelix.edu.live.impl.TCLiveEngine;
import com.lorvelix.edu.models.ClassInfo;
import com.lorvelix.edu.models.GetPageData;
import com.lorvelix.edu.models.InitData;
import com.lorvelix.edu.models.OnlineDurationInfo;
import com.lorvelix.edu.models.RoomInfo;
import com.lorvelix.edu.models.WareInfo;
import com.lorvelix.edu.repository.impl.AttendRoomImpl;
import com.lorvelix.edu.repository.impl.OnlineDurationImpl;
import com.lorvelix.edu.subscriber.SimpleSubscriber;
import com.lorvelix.edu.ui.view.BottomGradeController;
import com.lorvelix.edu.utils.TipsDialogUtil;
import com.lorvelix.log.CommonLogger;
import com.lorvelix.utils.CacheDAO;
import com.lorvelix.utils.SystemTool;
import com.tencent.TIMConnListener;
import com.tencent.TIMManager;
import com.tencent.bugly.imsdk.crashreport.BuglyLog;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.core.ILiveLoginManager;

import java.io.IOException;
import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Single;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Implements TIMConnListener so IM connection events come back here; onViewCreate registers this
 * instance with TIMManager.
 */
public class StudentClassActivity extends BaseClassActivity implements TIMConnListener {

    protected TextView tvStarNum;
    protected TextView tvTime;
    protected TextView tvNetConnect;
    protected TextView tvNetConnect2;
    protected TextView tvSpeekOther;

    protected TextureView stuPreviewView;
    private FrameLayout teaPreviewView;
    private ImageView ivOffLineTea;
    private ImageView ivSpeaking;
    private ImageView ivStar;
    private ImageView previewAvatar;
    private RelativeLayout classLayout;
    private ImageView ivBlurAvatar;
    private ImageView ivSelfAvatar;
    private FrameLayout handUpView;
    private ImageView ivHandUp;

    private ConnectivityManager connectivityManager;
    private AnimationDrawable ad;
    private Camera camera;
    private View viewConnect;
    /**
     * Zero until a room join succeeds, so saveOnlineDuration does nothing before then; after each
     * counted interval it is moved to the save time.
     */
    private long classStartTime; // 上课开始的时间
    /**
     * Kept so onDestroy can unregister the same callback that netStatusCallBack requested.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Milliseconds until class start, read from the intent once; getTimeLeft subtracts the time
     * elapsed since startTime.
     */
    private long timeLeft;
    private long startTime;

    /**
     * Packs the models, final room id and time left into extras; only EXTRA_TIME_LEFT is read back
     * in this class, in onViewCreate.
     */
    public static void start(Activity ctx, WareInfo wareInfo, RoomInfo roomInfo, ClassInfo classinfo, String roomId, long timeLeft) {
        Intent intent = new Intent(ctx, StudentClassActivity.class);
        intent.putExtra(EXTRA_WAREINFO, wareInfo);
        intent.putExtra(EXTRA_ROOMINFO, roomInfo);
        intent.putExtra(EXTRA_CLASSINFO, classinfo);
        intent.putExtra(EXTRA_FINAL_ROOM_ID, roomId);
        intent.putExtra(EXTRA_TIME_LEFT, timeLeft);
        ctx.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_student_class;
    }

    @Override
    protected void onViewCreate() {
        initView();
        bottomGradeController = new BottomGradeController();
        if (DataCenter.getInstance().userInfo.userRole == 2) {
            bottomGradeController.init(classLayout);
            //关闭预览
            stuPreviewView.setSurfaceTextureListener(null);
            ivOffLineTea.setVisibility(View.VISIBLE);
        } else {
            ivOffLineTea.setVisibility(View.GONE);
            stuPreviewView.setSurfaceTextureListener(new PreviewCallback());
        }
        if (getIntent() != null) {
            // Defaults to 10 seconds when the extra is absent, which makes calculateDelayTime pick
            // its shortest 15-second retry delay.
            timeLeft = getIntent().getLongExtra(EXTRA_TIME_LEFT, 10 * 1000);
            startTime = System.currentTimeMillis();
        }
        netStatusCallBack();

        TIMManager.getInstance().setConnectionListener(this);
    }

    /**
     * Binds views and starts the avatar loads; mClassInfo.teacherInfo and userInfo must already be
     * set, since both are dereferenced here.
     */
    private void initView() {
        stuPreviewView = (TextureView) findViewById(R.id.preview_view);
        tvStarNum = (TextView) findViewById(R.id.tv_star_num);

        tvNetConnect = (TextView) findViewById(R.id.view_net_dis_connect);
        tvNetConnect2 = (TextView) findViewById(R.id.view_net_dis_connect2);
        tvSpeekOther = (TextView) findViewById(R.id.tv_speek_other);

        ivSpeaking = (ImageView) findViewById(R.id.iv_speeking);
        ivStar = (ImageView) findViewById(R.id.iv_star_small);
        viewConnect = findViewById(R.id.ll_connecting);


        // The star count is concatenated into a String because setText(int) would treat the number
        // as a string resource id.
        tvStarNum.setText(DataCenter.getInstance().userInfo.star + "");
        tvTime = (TextView) findViewById(R.id.tv_time);

        previewAvatar = (ImageView) findViewById(R.id.preview_avatar);
        teaPreviewView = (FrameLayout) findViewById(R.id.layout_preview);
        // The teacher placeholder starts visible; hostOnlineStatus hides it, and the network
        // callbacks check it to pick tvNetConnect2 over tvNetConnect.
        teaPreviewView.setVisibility(View.VISIBLE);
        ivOffLineTea = (ImageView) findViewById(R.id.iv_offline_bottom);

        classLayout = (RelativeLayout) findViewById(R.id.view_class);
        ivBlurAvatar = (ImageView) findViewById(R.id.iv_blur);
        ivSelfAvatar = (ImageView) findViewById(R.id.iv_sel_avatar);
        handUpView = (FrameLayout) findViewById(R.id.view_hand_up);
        ivHandUp = (ImageView) findViewById(R.id.btn_answer);
        ivHandUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOnHandUp();
            }
        });

        // The teacher avatar is requested at 70dp square, circle-cropped, with a 10% thumbnail
        // shown while the full image loads.
        Glide.with(this)
                .load(ImageEngine.getImageUrl(mClassInfo.teacherInfo.avatar, SystemTool.dip2px(this, 70), SystemTool.dip2px(this, 70)))
                .apply(RequestOptions.circleCropTransform()).thumbnail(0.1f).into(previewAvatar);
        // The user's own avatar is loaded at default size and blurred with radius 22 and sampling
        // 1 to serve as a backdrop.
        Glide.with(this)
                .load(ImageEngine.getImageUrl(DataCenter.getInstance().userInfo.avatar))
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(22,1)))
                .into(ivBlurAvatar);
        Glide.with(this)
                .load(ImageEngine.getImageUrl(DataCenter.getInstance().userInfo.avatar, SystemTool.dip2px(this, 70), SystemTool.dip2px(this, 70)))
                .apply(RequestOptions.circleCropTransform()).thumbnail(0.1f)
                .into(ivSelfAvatar);
    }

    /**
     * 点击了举手按钮，通知老师接受提问
     */
    private void clickOnHandUp() {
        classFragment.playEffect(R.raw.jushou_suc);
        JSONObject messageObject = new JSONObject();
        try {
            messageObject.put("action", "native_accept_question");
            messageObject.put("body", new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Integer.parseInt requires mRoomInfo.jid to be numeric; a non-numeric id throws before
        // anything is sent.
        TCLiveEngine.getInstance().sendCustomMsg(messageObject.toString(), Integer.parseInt(mRoomInfo.jid), TYPE_NATIVE_MSG, 0).subscribe(new SimpleSubscriber<Object>());

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(ivHandUp,
                PropertyValuesHolder.ofFloat("scaleX", 1.0f, 3.0f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f, 3.0f),
                PropertyValuesHolder.ofFloat("alpha", 1.0f, 0f))
                .setDuration(500);

        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                handUpView.setVisibility(View.GONE);
                ivHandUp.setScaleX(1.0f);
                ivHandUp.setScaleY(1.0f);
                ivHandUp.setAlpha(1.0f);
                handler.removeCallbacks(handUpRunnable);
            }
        });
    }

    /**
     * Only on API 21 and later. The request uses a default NetworkRequest, so any network gain or
     * loss fires these callbacks. They arrive off the UI thread, which is why each banner change
     * is posted with runOnUiThread.
     */
    private void netStatusCallBack() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //网络连接上了
                                    if (teaPreviewView.getVisibility() == View.VISIBLE) {
                                        if (tvNetConnect2.getVisibility() == View.VISIBLE) {
                                            tvNetConnect2.setVisibility(View.GONE);
                                        }
                                    } else {
                                        if (tvNetConnect.getVisibility() == View.VISIBLE) {
                                            tvNetConnect.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onLost(Network network) {
                            super.onLost(network);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //网络断开了
                                    if (teaPreviewView.getVisibility() == View.VISIBLE) {
                                        if (tvNetConnect2.getVisibility() == View.GONE) {
                                            tvNetConnect2.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        if (tvNetConnect.getVisibility() == View.GONE) {
                                            tvNetConnect.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });
                        }
                    };
                    connectivityManager.requestNetwork(new NetworkRequest.Builder().build(), networkCallback);
                }
            } catch (Exception e) {
                // A failure here is only logged, leaving networkCallback possibly null;
                // onDestroy's unregister sits in its own try for that case.
                Log.d(TAG, "netStatusCallBack====" + e.getMessage());
            }
        }
    }

    /**
     * Posted by doHandUp with the hand-up time limit and removed in clickOnHandUp; the isDestroyed
     * check avoids touching views after teardown.
     */
    Runnable handUpRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDestroyed())
                return;
            handUpView.setVisibility(View.GONE);
        }
    };

    @Override
    protected void setStarNumText(int totalStar) {
        tvStarNum.setText(totalStar + "");
    }

    @Override
    protected void saveOnlineDuration(boolean force) {

        if (classStartTime == 0)
            return;
        long nowTime = System.currentTimeMillis();
        long duration = nowTime - classStartTime;
        // 不足3分钟且非强制时不保存
        if (duration < 3 * 60 * 1000 && !force)
            return;
        // Reset here, on the calling thread, so a second save before the io task runs does not
        // count the same interval again.
        classStartTime = nowTime;

        // The cache read and write and the upload start on the io scheduler; the mapped null
        // result is discarded.
        Single.just(duration).map(new Func1<Long, Object>() {
            @Override
            public Object call(final Long value) {
                // The cached record persists across calls, so totals accumulate; if absent, a new
                // one is built from the user jid, this interval and mFinalRoomId.
                OnlineDurationInfo info = CacheDAO.getInstance().getCache("student_online_time_cache", OnlineDurationInfo.class);
                if (info != null) {
                    info.duration = info.duration + value;
                } else {
                    info = new OnlineDurationInfo(DataCenter.getInstance().userInfo.jid, value, mFinalRoomId);
                }
                CacheDAO.getInstance().saveCache("student_online_time_cache", info);

                Log.d(TAG, "saveOnlineDuration=====上传服务器===" + info.duration / 1000);

                OnlineDurationImpl impl = new OnlineDurationImpl();
                impl.studentOnlineTime(new SimpleSubscriber<Object>(){
                    @Override
                    public void onNext(Object o) {
                        Log.d(TAG, "saveOnlineDuration=====保存时长成功");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "saveOnlineDuration=====保存时长失败===" + e.getMessage());
                    }
                }, mFinalRoomId, info.duration / 1000);
                return null;
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    @Override
    protected void startLive() {
        addSubscription(TCLiveEngine.getInstance().doJoinRoom(mClassInfo.classId, mClassInfo.className, mFinalRoomId, mRoomInfo.jid)
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i(TAG, "restart====" + e.getMessage() + "====");
                        //先判断是不是AVSDK的错误
                        if (e.getMessage().equals("AVSDK")) {
                            //如果失败，判断当前是否登陆，先登陆
                            if (!ILiveLoginManager.getInstance().isLogin()) {
                                doLogin();
                            } else {
                                repeatLive();
                            }
                        } else if (e.getMessage().equals("IMSDK")) {
                            repeatLive();
                        } else if (e.getMessage().equals("HTTP")) {
                            // 网络连接HTTP失败
                            Toast.makeText(getApplicationContext(), "当前网络不稳定，请检查网络连接，稍后请重试", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onNext(Object o) {
                        // On success the attendance is reported, the duration clock starts and
                        // hasConnect is set. If the class page is already loaded, the first join
                        // sends InitData to the JS page, and later joins ask the host for page
                        // data with a TYPE_H5_MSG message.
                        new AttendRoomImpl().attendRoom(new SimpleSubscriber<Object>(), mFinalRoomId);
                        classStartTime = System.currentTimeMillis();
                        hasConnect = true;
                        if (classLoadFinished) {
                            if (!hasInit) {
                                classFragment.callJs(gson.toJson(new InitData()));
                                hasInit = true;
                            } else {
                                TCLiveEngine.getInstance().sendCustomMsg(gson.toJson(GetPageData.create(DataCenter.getInstance().userInfo.jid)), Integer.parseInt(mRoomInfo.jid), TYPE_H5_MSG, 0).subscribe(new SimpleSubscriber<Object>());
                            }

                        }
                    }
                }));
    }

    /*
    失败的情况下走的重新连接
    * */
    public void repeatLive() {
        // isStart() is checked when the delay expires, not when scheduled, so a retry can be
        // skipped by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isStart()) {
                    Log.i(TAG, "restart--real");
                    startLive();
                }
            }
        }, calculateDelayTime());
    }

    /**
     * Does nothing when loginInfo is null, so an AVSDK failure then ends without retry. On success
     * it calls startLive again, closing the AVSDK-login-join loop. On failure a dialog offers a
     * button that calls doLogin again. The isDestroyed checks stop both callbacks from touching
     * views after teardown.
     */
    private void doLogin() {
        if (DataCenter.getInstance().loginInfo != null) {
            addLoadingView("正在登陆直播SDK...");
            TCLiveEngine.getInstance().doLogin(DataCenter.getInstance().loginInfo.jid, DataCenter.getInstance().loginInfo.tlsToken, new ILiveCallBack() {
                @Override
                public void onSuccess(Object data) {
                    if (isDestroyed())
                        return;
                    CommonLogger.i(TAG, "Login success:" + (data == null ? "" : data.toString()));
                    hideLoadingView();
                    startLive();
                }

                @Override
                public void onError(String module, int errCode, String errMsg) {
                    if (isDestroyed()) {
                        return;
                    }
                    CommonLogger.e(TAG, "Login fail!!! errCode:" + errCode
                            + ",errMsg:" + errMsg);
                    hideLoadingView();
                    Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_SHORT).show();
                    TipsDialogUtil.createDialogWithBtn(StudentClassActivity.this)
                            .setContent("直播功能启动失败，请重试")
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    doLogin();
                                }
                            }).show();
                }
            });
        }
    }

    /**
     * 根据距上课的剩余时间决定重连延迟：不足10分钟延迟15秒，不足20分钟延迟3分钟，否则延迟10分钟
     */
    private long calculateDelayTime() {
        // Example: a 25-minute extra with 6 minutes elapsed leaves 19 minutes, so the delay is 3
        // minutes. Once class time passes, timeLeft goes negative and the delay stays 15 seconds.
        long timeLeft = getTimeLeft();
        Log.d(TAG, "delayTime----->" + timeLeft);
        if (timeLeft < 10 * 60 * 1000) {
            return 15 * 1000;
        } else if (timeLeft < 20 * 60 * 1000) {
            return 3 * 60 * 1000;
        } else {
            return 10 * 60 * 1000;
        }
    }

    private long getTimeLeft() {
        // Uses wall-clock time, so the result keeps falling below zero after the start time
        // passes.
        return timeLeft - (System.currentTimeMillis() - startTime);
    }

    @Override
    public void onReactiveLiveOpen(List<String> list) {
        for (String jid : list) {
            Log.i(TAG, jid + "jid");
        }
        // 显示上麦区域
        mConnectLineContainer.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(mVideoViewMaster.getIdentifier()) || !mRoomInfo.jid.equals(mVideoViewMaster.getIdentifier()))
            mVideoViewMaster.render(mRoomInfo.jid, 1);

        try {
            if (list.contains(DataCenter.getInstance().userInfo.jid)) {
                stopPreview();
                handUpView.setVisibility(View.GONE);

                mInvitedContainer.setVisibility(View.VISIBLE);
                viewConnect.setVisibility(View.VISIBLE);
                ivSpeaking.setVisibility(View.VISIBLE);
                // The drawable is cast to AnimationDrawable; a ClassCastException lands in the
                // catch below and is only logged. ad is kept so resetPreviewView can stop it.
                ad = (AnimationDrawable) ivSpeaking.getDrawable();
                ad.setOneShot(false);
                ad.start();
                tvSpeekOther.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            BuglyLog.e(TAG, "onReactiveLiveOpen====" + e.getMessage());
        }
    }

    @Override
    public void onReactiveLiveClose(List<String> list) {
        for (String jid : list) {
            Log.i(TAG, jid + "jid---close");
        }
        try {
            if (list == null)
                return;
            if (list.contains(DataCenter.getInstance().userInfo.jid)) {
                resetPreviewView();
            }
        } catch (Exception e) {

        }
    }

    /**
     * 关闭接下麦后恢复预览画面
     */
    private void resetPreviewView() {
        mInvitedContainer.setVisibility(View.GONE);
        if (ad != null && ad.isRunning()) {
            ad.stop();
        }

        if (stuPreviewView.isAvailable()) {
            startPreview(stuPreviewView.getSurfaceTexture(), stuPreviewView.getWidth(), stuPreviewView.getHeight());
        }

    }

    @Override
    public void hostOnlineStatus(boolean isOnline) {
        if (isOnline) {
            mVideoViewMaster.render(mRoomInfo.jid, 1);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    teaPreviewView.setVisibility(View.GONE);
                }
            }, 1000);
        } else {
            teaPreviewView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onstop==========");
        // 退到后台时释放摄像头，回到前台时在 onStart 重新打开
        stopPreview();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 上麦中或评分用户不开本地预览；首次启动时画面尚未可用，由 PreviewCallback 打开
        if (camera == null && stuPreviewView != null && stuPreviewView.isAvailable()
                && DataCenter.getInstance().userInfo.userRole != 2 && mInvitedContainer.getVisibility() != View.VISIBLE) {
            // Camera.open can throw, for example when the camera is busy, so failures are logged
            // and the screen continues without preview.
            try {
                startPreview(stuPreviewView.getSurfaceTexture(), stuPreviewView.getWidth(), stuPreviewView.getHeight());
            } catch (Exception e) {
                Log.d("startPreview", "startPreview===" + e.getMessage());
            }
        }
    }

    @Override
    public void onConnected() {
        CommonLogger.d("liveIM onConnected");
    }

    @Override
    public void onDisconnected(int code, String desc) {
        CommonLogger.d("liveIM onConnected" + ":" + desc + "====" + code);
        if (mInvitedContainer.getVisibility() == View.VISIBLE) {
            TCLiveEngine.getInstance().downToNormal();
        }
    }

    @Override
    public void onWifiNeedAuth(String name) {
        CommonLogger.d("liveIM onWifiNeedAuth" + ":" + name);
    }

    /**
     * Nulls the field after release so onStart and resetPreviewView see no camera and may open one
     * again; exceptions are swallowed.
     */
    private void stopPreview() {
        try {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {

        }

    }

    @Override
    protected void onDestroy() {
        stopPreview();
        try {
            if (connectivityManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                    connectivityManager = null;
                }
            }

        } catch (Exception e) {

        }

        super.onDestroy();
    }

    /**
     * Opens the first camera that is not back-facing, breaking after it so only one is opened;
     * with no such camera, camera stays null. The preview size is picked from sizes strictly
     * larger than the view but at most 1.5x, using integer math. For a 400x300 view, 480x360
     * qualifies, while 640x480 fails because 640 exceeds 600. If nothing qualifies, the default
     * size is kept.
     */
    private void startPreview(SurfaceTexture surface, int width, int height) {
        int numberOfCameras;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                Log.i("cccccc", "back--->" + i);
            } else {
                Log.i("cccccc", "front--->" + i);
                camera = Camera.open(i);
                if (camera != null) {
                    Camera.Parameters parameters = camera.getParameters();
                    List<Camera.Size> previews = parameters.getSupportedPreviewSizes();
                    // 开始寻找合适的尺寸
                    Camera.Size perSize = null;
                    for (Camera.Size preSize : previews) {
                        Log.i("cccccc", "size" + preSize.width + ":::" + preSize.height);
                        // 如果这个尺寸在一定范围内的话，就开始替换
                        if (preSize.width <= width * 3 / 2 &&
                                preSize.height <= height * 3 / 2 &&
                                preSize.width > width && preSize.height > height) {
                            if (perSize == null) {
                                perSize = preSize;
                            } else {
                                // A candidate replaces the current pick only if it is smaller in
                                // both width and height; smaller in one only keeps the earlier
                                // pick.
                                if (preSize.width < perSize.width && preSize.height < perSize.height) {
                                    perSize = preSize;
                                }
                            }
                        }
                    }
                    if (perSize != null) {
                        parameters.setPreviewSize(perSize.width, perSize.height);
                    }

                    try {
                        // An IOException from setPreviewTexture is only printed, and startPreview
                        // below is still called.
                        parameters.set("orientation", "landscape");
                        parameters.set("rotation", 90);
                        camera.setParameters(parameters);
                        camera.setPreviewTexture(surface);
                    } catch
                            (IOException e) {
                        e.printStackTrace();
                    }
                    camera.startPreview();
                    Camera.Size outSize = camera.getParameters().getPreviewSize();
                    Matrix matrix = new Matrix();
                    // Center-crops the preview onto the view. For a 400x300 view and a 640x360
                    // preview, scale is max(0.625, 0.833) = 0.833, giving sx = 1.333 and sy = 1.0.
                    // That widens the stretched image about the center to restore its aspect
                    // ratio.
                    float scale = Math.max(width / (float) outSize.width, height / (float) outSize.height);
                    matrix.setScale(outSize.width / (float) width * scale, outSize.height / (float) height * scale, width / 2F, height / 2F);
                    stuPreviewView.setTransform(matrix);
                    Log.i("cccccc", "startPreview");
                }
                break;
            }
        }
    }

    @Override
    protected void doHandUp(final int sec, final boolean isShow) {
        if (isDestroyed())
            return;
        if (handUpView.getVisibility() == View.VISIBLE && isShow)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    handUpView.setVisibility(View.VISIBLE);
                    handler.postDelayed(handUpRunnable, sec * 1000);
                } else {
                    handUpView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Set only for non-role-2 users; it opens the camera when the surface first becomes available.
     * Returning true from onSurfaceTextureDestroyed lets the TextureView release its
     * SurfaceTexture, while the camera itself is released in onStop and onDestroy.
     */
    private class PreviewCallback implements TextureView.SurfaceTextureListener {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.i("ssssss", "onSurfaceTextureAvailable");
            try {
                startPreview(surface, width, height);
            } catch (Exception e) {
                Log.d("startPreview", "startPreview===" + e.getMessage());
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.i("ssssss", "onSurfaceTextureDestroyed");
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }
}
