/*
 * Runs a live-class screen that hosts a web courseware ClassFragment and connects it to a live
 * room. Live-room messages come in through the ILiveListener callbacks and are routed by command
 * code to the courseware, the doodle callback, star animations, hand-up, the review-video
 * controller or the magnified-live controller. The courseware calls back into JsConnectorImpl,
 * which replies by loading a javascript: URL that invokes the named callback function. onCreate
 * builds the views and controllers, and onAttachedToWindow starts the live session and binds the
 * video views. Quitting goes through quitRoom and then releaseAndFinish, which opens
 * StudentReadyActivity with classState.
 */
package com.lorvelix.edu.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.lanvatia.core.CoreType;
import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.live.ILiveEngine;
import com.lorvelix.edu.live.impl.TCLiveEngine;
import com.lorvelix.edu.models.ClassInfo;
import com.lorvelix.edu.models.DoodleInfo;
import com.lorvelix.edu.models.HandUpResult;
import com.lorvelix.edu.models.InitData;
import com.lorvelix.edu.models.RecogniseInfo;
import com.lorvelix.edu.models.RecogniseResult;
import com.lorvelix.edu.models.ReplyResult;
import com.lorvelix.edu.models.ResponseData;
import com.lorvelix.edu.models.ReviewVideoResult;
import com.lorvelix.edu.models.RoomInfo;
import com.lorvelix.edu.models.StarInfoResult;
import com.lorvelix.edu.models.StarsResult;
import com.lorvelix.edu.models.UserInfo;
import com.lorvelix.edu.models.WareInfo;
import com.lorvelix.edu.repository.impl.H5DataSourceImpl;
import com.lorvelix.edu.subscriber.SimpleSubscriber;
import com.lorvelix.edu.ui.controller.IReviewVideo;
import com.lorvelix.edu.ui.controller.LiveMagnifyController;
import com.lorvelix.edu.ui.controller.ReviewVideoController;
import com.lorvelix.edu.ui.fragment.ClassFragment;
import com.lorvelix.edu.ui.tool.DownloadManager;
import com.lorvelix.edu.ui.view.BottomGradeController;
import com.lorvelix.edu.ui.view.LineConnectLayout;
import com.lorvelix.edu.ui.view.LoadingView;
import com.lorvelix.edu.utils.BusinessManager;
import com.lorvelix.edu.utils.TipsDialogUtil;
import com.lorvelix.edu.voice.IVoiceEngine;
import com.lorvelix.edu.voice.VoiceEngine;
import com.google.gson.Gson;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.core.ILiveLoginManager;
import com.tencent.ilivesdk.core.ILiveRoomManager;
import com.tencent.ilivesdk.view.BaseVideoView;
import com.tencent.ilivesdk.view.ILiveRootView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

/**
 * 直播基类
 */
public abstract class BaseClassActivity extends PermissionActivity implements ILiveEngine.ILiveListener, ClassFragment.ClassInterface {
    /**
     * Intent extra keys read in onCreate. mRoomInfo must be present, because onCreate reads its
     * jid right away.
     */
    public static String EXTRA_FINAL_ROOM_ID = "final_room_jid";
    public static String EXTRA_WAREINFO = "extro_wareinfo";
    public static String EXTRA_ROOMINFO = "room_info";
    public static String EXTRA_CLASSINFO = "class_info";
    public static String EXTRA_TIME_LEFT = "extra_time_left";

    /**
     * Command codes sent with custom messages and compared in onReceiveNewCustomMsg. TYPE_H5_MSG
     * carries courseware messages sent by broadcast or unicast, which receivers forward to their
     * own courseware.
     */
    protected static final int TYPE_H5_MSG = 2049;
    // 清空涂鸦
    private static final int TYPE_CLEAR_DOODLE = 2050;

    // h5调用原生的消息
    protected static final int TYPE_NATIVE_MSG = 2052;

    // 老师H5点击学生视频邀请学生视频通话
    protected static final int TYPE_AUDIO_ONLY_INVITE = 2053;

    protected WareInfo mWareInfo;
    protected RoomInfo mRoomInfo;
    protected ClassInfo mClassInfo;
    protected String mFinalRoomId;
    /**
     * Never assigned in this class, but recogniseVoice uses it for userRole 2, so it must be set
     * before a courseware recognition request arrives.
     */
    public BottomGradeController bottomGradeController;
    /**
     * Set by coursewareLoadFinish; with hasConnect and hasInit it makes sure InitData is sent to
     * the courseware only once.
     */
    protected boolean classLoadFinished = false;
    protected boolean hasInit = false;

    protected boolean hasConnect = false; //  是否连麦
    /**
     * True between onStart and onStop, and cleared again in releaseAndFinish.
     */
    private boolean isStart;
    /**
     * Set before a member refresh starts and cleared when it ends, so join and quit events
     * arriving in between are dropped instead of starting parallel requests.
     */
    private boolean isRefresh;

    /**
     * Teacher video view. It goes at index 0 of the master container and first in the root-view
     * array, and releaseAndFinish removes it and sets it to null.
     */
    protected ILiveRootView mVideoViewMaster;
    protected FrameLayout mMasterContainer;
    protected FrameLayout mOtherContainer;
    protected FrameLayout mInvitedContainer;

    protected View mBtnQuit;

    protected IVoiceEngine mVoiceEngine;
    /**
     * Created lazily by getJsConnetor so the courseware always gets the same instance.
     */
    private JsConnectorImpl jsConnector;
    protected ClassFragment classFragment;
    public LineConnectLayout mConnectLineContainer;

    /**
     * Each animated star starts from this image; starIV is the default place the stars fly to.
     */
    private ImageView startIV; //启动飞向底部的星星的图片
    private ImageView starIV; //接受飞来的星星图片

    private LoadingView loadingView;

    public IReviewVideo mReviewVideoController; // 回放视频控制器
    public IReviewVideo mLiveMagnifyController; // 放大直播视频控制器
    private RelativeLayout mainLayout;//主layout布局

    /**
     * Set by the fragment through setCallback and null-checked before every use, because doodle
     * messages may arrive before it is set.
     */
    private ClassCallback classCallback;

    protected Gson gson = new Gson();

    /**
     * 在线学生列表
     */
    protected List<UserInfo> onLineStudents = new ArrayList<>();

    // 退出时传给 StudentReadyActivity 的状态，2 表示已下课
    private int classState = 1;

    /**
     * Called with false on each courseware page change and with true from releaseAndFinish.
     */
    protected abstract void saveOnlineDuration(boolean finish);

    /**
     * Receives the new total star count after a star animation or a server star update.
     */
    protected abstract void setStarNumText(int totalStar);

    /**
     * Asks the live engine for the room's member ids and rebuilds onLineStudents from DataCenter's
     * student records. Ids with no matching student are dropped, so members [a, b, c] with only a
     * and c known give two entries.
     */
    protected void refreshOnLineMember() {
        addSubscription(TCLiveEngine.getInstance().getMembers(mFinalRoomId).subscribe(new SimpleSubscriber<List<String>>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // On error the old list is kept, and clearing the flag lets the next join or quit
                // event retry.
                isRefresh = false;
                Log.d("getMembers", String.valueOf(e.getMessage()));
            }

            @Override
            public void onNext(List<String> list) {
                super.onNext(list);
                // The list is cleared first, so anyone who left disappears; if either source list
                // is null or empty, onLineStudents stays empty.
                onLineStudents.clear();
                if (list != null && list.size() > 0
                        && DataCenter.getInstance().studentInfoList != null
                        && DataCenter.getInstance().studentInfoList.size() > 0) {
                    for (String jid : list) {
                        // A failed lookup for one id is swallowed so the other ids are still
                        // added.
                        try {
                            Log.d("getMembers", jid + "======");
                            UserInfo studentInfo = DataCenter.getInstance().getStudentInfo(jid);
                            if (studentInfo != null) {
                                onLineStudents.add(studentInfo);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // Runs for subclasses before isRefresh is cleared, whether the list ended up full
                // or empty.
                onMemberUpdate();
                isRefresh = false;
            }
        }));
    }

    protected void onMemberUpdate() {

    }

    /**
     * Called from onAttachedToWindow before the live listener is registered.
     */
    protected abstract void startLive();

    /**
     * Called after the intent extras are read but before the ClassFragment is added, so subclasses
     * can already use mRoomInfo and the other extras.
     */
    protected abstract void onViewCreate();

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below; every container except
        // mBtnQuit is then used without a null check.
        setContentView(getLayoutId());

        // Built with the application context and set to scale-to-fit for both same and different
        // orientations.
        mVideoViewMaster = new ILiveRootView(getApplicationContext());

        mVideoViewMaster.setDiffDirectionRenderMode(BaseVideoView.BaseRenderMode.SCALE_TO_FIT);
        mVideoViewMaster.setSameDirectionRenderMode(BaseVideoView.BaseRenderMode.SCALE_TO_FIT);
        mVideoViewMaster.setAutoOrientation(true);
        mMasterContainer = (FrameLayout) findViewById(R.id.master_container);
        mInvitedContainer = (FrameLayout) findViewById(R.id.invited_container);
        mOtherContainer = (FrameLayout) findViewById(R.id.other_container);
        mConnectLineContainer = (LineConnectLayout) findViewById(R.id.connect_line_container);
        mBtnQuit = findViewById(R.id.btn_back);
        starIV = (ImageView) findViewById(R.id.iv_star_small);
        startIV = (ImageView) findViewById(R.id.iv_award_start);
        mainLayout = (RelativeLayout) findViewById(R.id.rl_main);
        //标头部头部退出
        if (mBtnQuit != null) {
            mBtnQuit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showExitDialog();
                }
            });
        }

        // Singleton voice engine. releaseAndFinish or onDestroy, whichever runs first, destroys it
        // and sets the field to null, so it is destroyed only once.
        mVoiceEngine = VoiceEngine.getInstance();
        /** 语音引擎初始化**/
        mVoiceEngine.initEngine();
        mWareInfo = (WareInfo) getIntent().getSerializableExtra(EXTRA_WAREINFO);
        mRoomInfo = (RoomInfo) getIntent().getSerializableExtra(EXTRA_ROOMINFO);
        mClassInfo = (ClassInfo) getIntent().getSerializableExtra(EXTRA_CLASSINFO);
        mFinalRoomId = getIntent().getStringExtra(EXTRA_FINAL_ROOM_ID);

        onViewCreate();

        // Learning info is requested with null callbacks, so the result is not handled here.
        BusinessManager.getInstance().getLearningInfo(mFinalRoomId, null, null);

        classFragment = new ClassFragment();
        // commitAllowingStateLoss lets the fragment be added even if the activity state has
        // already been saved.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, classFragment, ClassFragment.class.getName()).commitAllowingStateLoss();

        mInvitedContainer.setVisibility(View.GONE);
        // Index 0 keeps the teacher video underneath any other children of the container.
        mMasterContainer.addView(mVideoViewMaster, 0);

        mReviewVideoController = new ReviewVideoController();
        mReviewVideoController.createView(mainLayout);
        mLiveMagnifyController = new LiveMagnifyController();
        // The magnify controller is built with the teacher's jid, the same one used to re-render
        // the small teacher window.
        mLiveMagnifyController.buildData(mRoomInfo.jid).createView(mainLayout);
        // onDestroy clears this listener by setting it to null.
        ILiveLoginManager.getInstance().setUserStatusListener(new ILiveLoginManager.TILVBStatusListener() {
            /**
             * 被踢下线
             */
            @Override
            public void onForceOffline(int error, String message) {
                // Only 8050 and 8051 are handled: 8050 shows the kick-out dialog and 8051 shows a
                // login-expired toast. Any other code is ignored.
                switch (error) {
                    // 被踢
                    case 8050:
                        showKickOutDialog("");
                        Log.w(TAG, "onForceOffline->entered!");
                        Log.d(TAG, "on force off line");

                        break;
                    // 登录过期
                    case 8051:
                        Toast.makeText(BaseClassActivity.this, "你当前登录已过期，请重新登录", Toast.LENGTH_SHORT).show();

                        Log.w(TAG, "onUserSigExpired->entered!");
                        break;
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
        isStart = true;
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");

        super.onStop();
        isStart = false;
    }

    protected boolean isStart() {
        return isStart;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        Log.i(TAG, "onConfigurationChanged");
    }

    @Override
    public void onReceiveNewTxtMsg(String msg, String sendId, int type) {

    }

    @Override
    public void onReceiveNewCustomMsg(String msg, int cmd, String sendId, int type) {

        Log.i(TAG, "onReceiveNewCustomMsg----" + msg + "-->" + cmd + "<--type" + type);
        if (isDestroyed()) {
            return;
        }
        // Every H5 message is forwarded to the courseware. When it mentions a page, page-bound
        // state is cleared and the duration is saved first.
        if (cmd == TYPE_H5_MSG) {
            if (msg.contains("reply")) {
                gson.fromJson(msg, ReplyResult.class).action.equals("reply");
            }
            if (msg.contains("page")) {
                //清空上一页所有面板数据
                clearSurfaceByPage();
                //保存在线时长
                saveOnlineDuration(false);
            }
            classFragment.callJs(msg);
        } else if (cmd == TYPE_CLEAR_DOODLE) {
            if (classCallback != null) {
                classCallback.clearDoodleInfo();
            }
        } else if (cmd == TYPE_NATIVE_MSG) {
            // Reads the added count and the new total, animates that many stars toward starIV, and
            // after the animation shows the total and refreshes the user info.
            if (msg.contains("native_add_star")) {
                //获取总星数
                StarsResult starsResult = gson.fromJson(msg, StarsResult.class);
                int num = starsResult.body.star_count; //获取增加的星星数目
                final int total = starsResult.body.total_count; //获取总的星数
                addStarAnim(starIV, num, new Runnable() {
                    @Override
                    public void run() {
                        setStarNumText(total);
                        //更新用户信息
                        String jid = DataCenter.getInstance().userInfo.jid;
                        BusinessManager.getInstance().getUserInfo(jid, null, null);
                    }
                });

            } else if (msg.contains("native_live_add_star")) {
                //获取总星数
                StarsResult starsResult = gson.fromJson(msg, StarsResult.class);
                int num = starsResult.body.star_count; //获取增加的星星数目
                final int total = starsResult.body.total_count; //获取总的星数
                String jid = starsResult.body.jid;
                View frameView = mConnectLineContainer.getFrameView(jid);
                if (jid.equals(DataCenter.getInstance().userInfo.jid)) {
                    addStarAnim(frameView == null ? starIV : frameView, num, new Runnable() {
                        @Override
                        public void run() {
                            setStarNumText(total);
                            //更新用户信息
                            String jid = DataCenter.getInstance().userInfo.jid;
                            BusinessManager.getInstance().getUserInfo(jid, null, null);
                        }
                    });
                } else {
                    if (frameView != null) {
                        addStarAnim(frameView, num, null);
                    }
                }

            } else if (msg.contains("native_out_live")) {
                //标识当前已经下课
                classState = 2;
                quitRoom();
            } else if (msg.contains("native_unlink_student")) {
                // Posted to the UI thread because this callback may arrive on another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConnectLineContainer.setVisibility(View.GONE);
                    }
                });
            } else if (msg.contains("native_raise_question")) {
                HandUpResult handUpResult = gson.fromJson(msg, HandUpResult.class);
                // Starts a hand-up with the server's wait time; clearSurfaceByPage cancels it with
                // (0, false).
                doHandUp(handUpResult.body.wait_sec, true);
            } else if (msg.contains("native_play_review_video")) {
                ReviewVideoResult result = gson.fromJson(msg, ReviewVideoResult.class);
                mReviewVideoController.buildData(result).show();
            } else if (msg.contains("native_stop_review_video")) {
                mReviewVideoController.hide();
            } else if (msg.contains("native_magnify_live")) {
                // 放大直播：停止老师小窗口的画面，显示大窗口画面
                mVideoViewMaster.closeVideo();
                mLiveMagnifyController.show();
            } else if (msg.contains("native_shrink_live")) {
                // 缩小直播：隐藏大窗口画面，老师小窗口重新请求显示画面
                mLiveMagnifyController.hide();
                // Channel 1 re-requests the teacher stream into the small view, as
                // clearSurfaceByPage also does.
                mVideoViewMaster.render(mRoomInfo.jid, 1);
            }
        } else if (cmd == TYPE_AUDIO_ONLY_INVITE) {
            // An audio-only invite promotes this client to a live member with false as the
            // argument.
            TCLiveEngine.getInstance().upToLiveMember(false);
        }
    }

    /**
     * Called with (wait_sec, true) on a raise-question message and with (0, false) to cancel when
     * the page changes.
     */
    protected abstract void doHandUp(int waitSec, boolean handUp);

    @Override
    public void onReceiveNewOtherMsg(String msg, String sendId, int type) {
        Log.i(TAG, "onReceiveNewOtherMsg----" + msg + "\ntype" + type);
        // Other-type messages carry DoodleInfo JSON from sendDoodleInfo and are only parsed when a
        // callback can use them.
        if (classCallback != null) {
            DoodleInfo info = gson.fromJson(msg, DoodleInfo.class);
            classCallback.receiveDoodleInfo(info);
        }
    }

    /**
     * Resets everything tied to the current courseware page: doodles, the fragment video, the
     * hand-up, review playback and the magnified live view. The teacher view is restored the same
     * way native_shrink_live does it.
     */
    private void clearSurfaceByPage() {
        if (classCallback != null) {
            classCallback.clearDoodleInfo();
        }
        //停止视频
        classFragment.stopVideo();
        //取消手动上麦
        doHandUp(0, false);
        //隐藏回放视频
        if (mReviewVideoController.isShow()) {
            mReviewVideoController.hide();
        }
        if (mLiveMagnifyController.isShow()) {
            mLiveMagnifyController.hide();
            mVideoViewMaster.render(mRoomInfo.jid, 1);
        }
    }

    @Override
    public void onMemberJoin(String groupId, String opUser, List<String> users) {
        Log.i(TAG, "onMemberJoin");
        if (isRefresh) {
            return;
        }
        isRefresh = true;
        refreshOnLineMember();
    }

    @Override
    public void onMemberQuit(String groupId, String opUser, List<String> users) {
        Log.i(TAG, "onMemberQuit");
        if (isRefresh) {
            return;
        }
        isRefresh = true;
        refreshOnLineMember();
    }

    @Override
    public void onInviteAccessed() {

    }

    @Override
    public void onReceiveInviteClosed() {

    }

    @Override
    public void onInviteRejected() {

    }

    @Override
    public void onReceiveInvited() {

    }

    @Override
    public JsonConnector getJsConnetor() {
        if (jsConnector == null) {
            jsConnector = new JsConnectorImpl();
        }
        return jsConnector;
    }

    @Override
    public void setCallback(ClassCallback classCallback) {
        this.classCallback = classCallback;
    }

    @Override
    public void sendDoodleInfo(DoodleInfo info) {
        TCLiveEngine.getInstance().sendOtherMsg(gson.toJson(info), Integer.parseInt(mFinalRoomId)).subscribe(new SimpleSubscriber<Object>());
        Log.i(TAG, "sendDoodleInfo");
    }

    @Override
    public void clearDoodle() {
        // Tells the room to clear doodles; receivers handle it in the TYPE_CLEAR_DOODLE branch.
        TCLiveEngine.getInstance().sendCustomMsg("clear", Integer.parseInt(mFinalRoomId), TYPE_CLEAR_DOODLE, 1).subscribe(new SimpleSubscriber<Object>());
        Log.i(TAG, "clearDoodle");
    }

    public WareInfo getWareInfo() {
        return mWareInfo;
    }

    public ClassInfo getClassInfo() {
        return mClassInfo;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ILiveRoomManager.getInstance().onPause();
        mReviewVideoController.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ILiveRoomManager.getInstance().onResume();
        mReviewVideoController.onResume();
    }

    @Override
    protected void onDestroy() {
        // Removing pending handler tasks first stops delayed recognition runnables from running
        // after destruction. Listeners and the voice engine are then released in case the exit
        // dialog never ran.
        handler.removeCallbacksAndMessages(null);
        // 未经退出对话框结束时也注销监听、销毁语音引擎
        TCLiveEngine.getInstance().unRegisterLiveListener(this);
        ILiveLoginManager.getInstance().setUserStatusListener(null);
        if (mVoiceEngine != null) {
            mVoiceEngine.destroyEngine();
            mVoiceEngine = null;
        }
        ILiveRoomManager.getInstance().onDestory();
        mReviewVideoController.release();
        mLiveMagnifyController.release();
        super.onDestroy();
    }

    /**
     * 必须在Activity加载到界面后才可以得到mConnectLineContainer的信息
     */
    @Override
    public void onAttachedToWindow() {
        // startLive runs before the listener is registered; the root-view array is built in a
        // posted task, after the connect-line layout has been attached.
        super.onAttachedToWindow();
        startLive();
        // 监听回调
        TCLiveEngine.getInstance().registerLiveListener(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<ILiveRootView> viewList = mConnectLineContainer.initRootArr();
                // The teacher view goes first, then the connect-line views, with the magnified
                // live view last; the room manager binds views in this array order.
                viewList.add(0, mVideoViewMaster); // 增加老师画面
                viewList.add(((LiveMagnifyController) mLiveMagnifyController).getLiveRootView()); // 增加直播放大画面
                // Sizing the array to the list means toArray fills it in place instead of creating
                // a new one.
                ILiveRootView[] arr = new ILiveRootView[viewList.size()];
                ILiveRoomManager.getInstance().initRootViewArr(viewList.toArray(arr));
            }

        });
    }

    public void showExitDialog() {
        TipsDialogUtil.createDialogWithBtn(BaseClassActivity.this)
                .setContent("确定要退出本次直播课程吗？")
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Quitting only happens after the user confirms.
                        quitRoom();
                    }
                }).show();
    }

    /**
     * Shows a loading overlay and leaves the room. Success and error both lead to
     * releaseAndFinish, so a failed quit still closes the screen.
     */
    private void quitRoom() {
        addLoadingView("正在退出房间...");
        TCLiveEngine.getInstance().quitRoom(new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                releaseAndFinish();
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                releaseAndFinish();
            }
        });
    }

    /**
     * Saves the final duration and tears down the views, the voice engine and the listener. All of
     * that sits in one try block, so any exception still reaches the navigation to
     * StudentReadyActivity with classState, which is 1 by default and 2 after native_out_live.
     */
    private void releaseAndFinish() {

        try {

            saveOnlineDuration(true);
            isStart = false;
            mainLayout.removeView(loadingView);
            loadingView = null;
            if (mVoiceEngine != null) {
                /**语音引擎销毁**/
                mVoiceEngine.destroyEngine();
                mVoiceEngine = null;
            }
            mMasterContainer.removeView(mVideoViewMaster);
            mVideoViewMaster = null;
            mConnectLineContainer.onDestroy();
            TCLiveEngine.getInstance().unRegisterLiveListener(this);
        } catch (Exception e) {

        }
        Intent intent = new Intent(getApplicationContext(), StudentReadyActivity.class);
        intent.putExtra(StudentReadyActivity.EXTRA_INTENT_CLASS, classState);
        startActivity(intent);
        finish();
        // Sets the left-in and right-out transition for this exit.
        overridePendingTransition(R.anim.ani_left_in, R.anim.ani_right_out);
    }

    public class JsConnectorImpl implements JsonConnector {
        private String recognizeCallback;

        @JavascriptInterface
        public void getLocalDataByApp(String key, String callback) {
            Log.i("js----", "getLocalDataByApp---" + key);
            if (key.equals("userinfo")) {
                callback(callback, gson.toJson(DataCenter.getInstance().userInfo));
            } else if (key.equals("classinfo")) {
                // classinfo 不回调
            } else if (key.equals("roominfo")) {
                callback(callback, gson.toJson(mRoomInfo));
            } else if (key.equals("wareinfo")) {
                Log.d("gson====", gson.toJson(mWareInfo));
                callback(callback, gson.toJson(mWareInfo));
            }
        }

        @JavascriptInterface
        public void requestDataByApp(String method, String protocol, String host, String path, String body, final String callback) {
            Log.i("js----", "requestDataByApp");
            H5DataSourceImpl dataSource = new H5DataSourceImpl();
            dataSource.doH5Method(method, protocol, host, path, body, new Subscriber<String>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    Log.e("JsConnector", "requestDataByApp-error", e);
                    JsConnectorImpl.this.callbackError(callback);
                }

                @Override
                public void onNext(String s) {
                    JsConnectorImpl.this.callback(callback, s);
                }
            });
        }

        @JavascriptInterface
        public void getOnlineStudents(String callback) {
            //获取在线人数
            Log.d("getOnlineStudents", onLineStudents.size() + "========");
            callback(callback, gson.toJson(onLineStudents));

        }

        /**
         * 课件中,课文朗读音
         */
        @JavascriptInterface
        public void playAudio(final String source, final String callback, String sourceType) {
            Log.i("js----", "playAudio---->" + source);
            String filePath = getResourcePath(source, sourceType);

            classFragment.playAudio(filePath, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    callback(callback, "");
                }
            });
        }

        @JavascriptInterface
        public void stopAudio(String source) {
            Log.i("js----", "stopAudio");
            // Unlike the play methods, this always resolves the path under the courseware download
            // directory and ignores the source type.
            classFragment.stopAudio(DownloadManager.getResPath(mWareInfo.downloadUrl) + File.separator + source);
        }

        /**
         * 课件中,视频播放
         */
        @JavascriptInterface
        public void playVideo(String source, final String callback, String sourceType, int currentTime) {
            Log.i("js----", "playVideo");
            String filePath = getResourcePath(source, sourceType);
            classFragment.playVideo(filePath, currentTime, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    callback(callback, "");
                }
            });
        }

        @JavascriptInterface
        public void stopVideo(String source) {
            Log.i("js----", "stopVideo");
            // The source argument is ignored; whatever video the fragment is playing is stopped.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    classFragment.stopVideo();
                }
            });
        }

        /**
         * 课程背景音乐
         */
        @JavascriptInterface
        public void playBgAudio(String source, String sourceType) {
            String filePath = getResourcePath(source, sourceType);
            // No completion listener is given, so the courseware is never told when the background
            // audio ends.
            classFragment.playBackground(filePath, null);
        }

        /**
         * 停止播放背景音乐
         */
        @JavascriptInterface
        public void stopBgAudio() {
            classFragment.stopBackground();
        }

        /**
         * 跟读模式语音识别
         */
        @JavascriptInterface
        public void recogniseVoice(String params, String callback, int wait_sec) {
            Log.i("js----", "recogniseVoice");
            if (isDestroyed()) {
                return;
            }
            // Kept in a field rather than the local name, because recogniseVoiceStop may replace
            // it; the result always goes to the name stored last.
            recognizeCallback = callback;
            final RecogniseInfo info = gson.fromJson(params, RecogniseInfo.class);
            if (DataCenter.getInstance().userInfo.userRole == 2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        classFragment.recogniseVoice(0);
                        bottomGradeController.show();
                        bottomGradeController.setOnItemClickListener(new BottomGradeController.BottomGradeClickListener() {
                            @Override
                            public void onClick(int grade) {
                                // Choosing a grade stops the recognition UI and returns a
                                // RecogniseResult built from that grade.
                                classFragment.stopRecogniseVoice();
                                callback(recognizeCallback, gson.toJson(new RecogniseResult(grade)));
                            }
                        });
                    }
                });
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Live audio is paused before recording, and resumed in both the result path
                    // and the error path.
                    handleLiveAudio(true);
                }
            });
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    classFragment.recogniseVoice(info.time);
                    // 语音引擎可能已在退出时销毁
                    if(mVoiceEngine == null){
                        return;
                    }
                    // info.time is in seconds for the record length, so a time of 3 gives 3000 ms.
                    // info.isWord() chooses word scoring or sentence scoring.
                    mVoiceEngine.startRecord(info.source, info.isWord() ? CoreType.en_word_score : CoreType.en_sent_score, info.time * 1000, new VoiceEngine.EvaluateCallback() {
                        @Override
                        public void onError(String error) {
                            if (isDestroyed()) {
                                return;
                            }
                            // An error still resumes audio and returns a fixed score of 40, posted
                            // info.time milliseconds later.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    handleLiveAudio(false);
                                    callback(recognizeCallback, gson.toJson(new RecogniseResult(40)));
                                }
                            }, info.time);
                        }

                        @Override
                        public void onEvaluateResult(final String result, String log) {
                            if (isDestroyed()) {
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleLiveAudio(false);
                                    Log.i("js----", "recogniseVoice---result---" + result);
                                    // The engine's result string must be an integer, because it is
                                    // parsed straight into the score.
                                    callback(recognizeCallback, gson.toJson(new RecogniseResult(Integer.parseInt(result))));
                                }
                            });
                        }

                        @Override
                        public void onRecordState(boolean isStart) {

                        }
                    });
                }
            }, 500);
        }

        /**
         * 取消语音识别
         */
        @JavascriptInterface
        public void recogniseVoiceStop(String callback) {
            Log.i("js-----", "recogniseVoiceStop");
            // Replacing the stored name means a result still pending is delivered to this stop
            // call's callback.
            recognizeCallback = callback;
            BaseClassActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    classFragment.stopRecogniseVoice();
                    // 语音引擎可能已在退出时销毁
                    if (mVoiceEngine != null) {
                        // The null check covers the engine having been destroyed by
                        // releaseAndFinish or onDestroy.
                        mVoiceEngine.stopRecord();
                    }
                }
            });
        }

        /**
         * 广播
         */
        @JavascriptInterface
        public void broadcast(String params) {
            Log.i("js----", "broadcast");
            // Sends params to the whole room as TYPE_H5_MSG; receivers forward it to their
            // courseware in onReceiveNewCustomMsg.
            TCLiveEngine.getInstance().sendCustomMsg(params, Integer.parseInt(mFinalRoomId), TYPE_H5_MSG, 1).subscribe(new SimpleSubscriber<Object>());
        }

        /**
         * 单播
         */
        @JavascriptInterface
        public void unicast(String sendId, String params) {
            Log.i("js----", "unicast");
            // sendId must parse as an integer target id, or Integer.parseInt throws.
            TCLiveEngine.getInstance().sendCustomMsg(params, Integer.parseInt(sendId), TYPE_H5_MSG, 0).subscribe(new SimpleSubscriber<Object>());
        }


        /**
         * 加星
         */
        @JavascriptInterface
        public void setStar(String params, final String starKey) {
            Log.i("js----", "setStar===" + params);
            // An empty params string is ignored; any other value must be an integer count.
            if (TextUtils.isEmpty(params)) {
                return;
            }
            final int count = Integer.parseInt(params);
            // The animation runs first, and the server add happens afterwards. For "3", three
            // stars fly, then 3 stars are added for the room with starKey, and the response's
            // account star total is shown.
            addStarAnim(starIV, count, new Runnable() {
                @Override
                public void run() {
                    BusinessManager.getInstance().userAddStars(Integer.parseInt(mRoomInfo.roomId), count, starKey, new BusinessManager.NextCallBack() {
                        @Override
                        public <T> void next(T response) {
                            StarInfoResult result = (StarInfoResult) response;
                            setStarNumText(result.account.star);
                        }
                    }, null);
                }
            });
        }

        @JavascriptInterface
        public void connectStudent(String jid, String callback) {

        }

        @JavascriptInterface
        public void coursewareLoadFinish() {
            // InitData is sent only when a connection already exists; hasInit keeps it from being
            // sent twice.
            classLoadFinished = true;
            if (hasConnect && !hasInit) {
                classFragment.callJs(gson.toJson(new InitData()));
                hasInit = true;
            }
        }

        @JavascriptInterface
        public void getEnvironment(String callback) {
            // Always reports environment "1".
            callback(callback, gson.toJson(new ResponseData.Builder().setEnvironment("1").create()));
        }

        @JavascriptInterface
        public void jsLog(String msg) {
            Log.i("js----", "jsLog-----" + msg);
        }


        private void callback(final String callback, String response) {
            // No call is made when the name is empty or "undefined".
            if (TextUtils.isEmpty(callback) || "undefined".equals(callback)) {
                return;
            }
            try {
                // Removes literal backslash-n and backslash-r sequences, URL-encodes as UTF-8 and
                // turns + into %20. Quotes come out encoded too, so the value cannot break out of
                // the single-quoted argument; for example {"a":"b c"} becomes
                // %7B%22a%22%3A%22b%20c%22%7D.
                final String encode = URLEncoder.encode(response.replace("\\n", "").replace("\\r", ""), "UTF-8").replace("+", "%20");
                BaseClassActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Builds callback('encoded') and loads it in the fragment's WebView on the
                        // UI thread.
                        String url = "javascript:" + callback + "(" + "'" + encode + "')";
                        Log.i("js----", "callback--->" + url);
                        classFragment.loadUrl(url);
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                callbackError(callback);
            }
        }

        private void callbackError(String callback) {
            // Calls the JS function with no argument to signal a failure.
            String url = "javascript:" + callback + "()";
            classFragment.loadUrl(url);
        }
    }

    /**
     * Returns without doing anything once the activity is destroyed. Otherwise it builds the star
     * handler on the UI thread with endView as the target, then starts the timed star run.
     */
    private void addStarAnim(final View endView, final int count, final Runnable endRunnable) {
        if (isDestroyed()) {
            return;
        }
        //开始飞向底部的点赞动画
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AwardStarsHandler awardStarsHandler = new AwardStarsHandler(BaseClassActivity.this, endView, mainLayout);
                addStars(count, awardStarsHandler, endRunnable);
            }
        });
    }

    //直播中的声音关闭和开启
    private void handleLiveAudio(boolean isHide) {
        try {
            if (isHide) {
                ILiveSDK.getInstance().getAVContext().getAudioCtrl().pauseAudio();
                classFragment.stopAudio("");
            } else {
                ILiveSDK.getInstance().getAVContext().getAudioCtrl().resumeAudio();

            }
        } catch (Exception e) {
            Log.d(TAG, "handleLiveAudio: " + e.getMessage());
        }
    }

    /**
     * 添加星星
     *
     * @param count          添加数量
     * @param awardStarsView 展示的View
     * @param endRunnable    结束执行
     */
    private void addStars(int count, final AwardStarsHandler awardStarsView, final Runnable endRunnable) {
        // Adds one star per 150 ms tick while stars remain, within a 1500 ms window, so only as
        // many stars as there are ticks can appear. For example, count 3 shows stars on the first
        // three ticks, and endRunnable runs when the timer finishes.
        new CountDownTimer(1500, 150) {
            // 倒计时共 1500ms
            private int curCount = count;

            @Override
            public void onTick(long millisUntilFinished) {
                // 每 150ms 执行一次
                if (curCount > 0) {
                    awardStarsView.add(startIV);
                }
                // The counter keeps dropping below zero on later ticks, which the
                // greater-than-zero check ignores.
                curCount--;
            }

            @Override
            public void onFinish() {
                // 结束时执行
                if (endRunnable != null) {
                    endRunnable.run();
                }
            }
        }.start();
    }

    public void addLoadingView(String tips) {
        // The overlay is created and added only once; later calls just change the tips text and
        // show it again.
        if (loadingView == null) {
            loadingView = new LoadingView(this);
            mainLayout.addView(loadingView);
            loadingView.reset();
            loadingView.setTips(tips);
        } else {
            loadingView.setTips(tips);
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingView() {
        // Only hides the overlay and never removes it; releaseAndFinish is what takes it off the
        // layout.
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * For example, with sourceType "3", source a.mp3 becomes the courseware's download resource
     * path plus a separator plus a.mp3.
     */
    private String getResourcePath(String source, String sourceType) {
        // sourceType 为 "1" 或 "2" 时直接使用 source，否则取课件下载目录下的文件
        return (!"1".equals(sourceType) && !"2".equals(sourceType)) ? (DownloadManager.getResPath(mWareInfo.downloadUrl) + File.separator + source) : source;
    }
}
