/*
 * Drives the student's waiting screen before a live class. It picks one of three lesson modes from
 * the shared DataCenter, loads that mode's lessons through StudentLessonPresenter, and takes the
 * results back in getLessonData, which fills the list adapter and, for scheduled lessons, keeps
 * the upcoming room in approachInfo. Entering class runs makeLive, then checkLoginToJump, then
 * doLogin when the live SDK is not logged in, then checkPermissionAndEntry, and finally goToLive,
 * which starts StudentClassActivity and finishes this screen. goToLive needs approachInfo set, no
 * forced update pending and the live button enabled. onStop clears scheduled-lesson state and
 * onRestart reloads it through updateData.
 */
package com.lorvelix.edu.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.live.impl.TCLiveEngine;
import com.lorvelix.edu.models.AppInfo;
import com.lorvelix.edu.models.ApproachInfo;
import com.lorvelix.edu.models.BuyCourseInfo;
import com.lorvelix.edu.models.ClassInfo;
import com.lorvelix.edu.models.CourseInfo;
import com.lorvelix.edu.models.CourseInfoResult;
import com.lorvelix.edu.models.ExperienceLesson;
import com.lorvelix.edu.models.OnlineDurationInfo;
import com.lorvelix.edu.models.StudentLesson;
import com.lorvelix.edu.models.UnifiedData;
import com.lorvelix.edu.presenter.ILessonVIew;
import com.lorvelix.edu.presenter.StudentLessonPresenter;
import com.lorvelix.edu.repository.impl.CourseDataImpl;
import com.lorvelix.edu.repository.impl.ExperienceLessonImpl;
import com.lorvelix.edu.repository.impl.StudentLessonImpl;
import com.lorvelix.edu.subscriber.SimpleSubscriber;
import com.lorvelix.edu.subscriber.SubscriberOnNextListener;
import com.lorvelix.edu.ui.adapter.StudentReadyAdapter;
import com.lorvelix.edu.ui.controller.RightContentController;
import com.lorvelix.edu.ui.tool.DownloadManager;
import com.lorvelix.edu.ui.tool.VersionTool;
import com.lorvelix.edu.ui.view.LoadingView;
import com.lorvelix.edu.utils.BusinessManager;
import com.lorvelix.edu.utils.RxBus;
import com.lorvelix.edu.utils.TipsDialogUtil;
import com.lorvelix.edu.voice.VoiceEngine;
import com.lorvelix.exception.QDMobileException;
import com.lorvelix.log.CommonLogger;
import com.lorvelix.utils.CacheDAO;
import com.lorvelix.utils.ContextUtils;
import com.lorvelix.utils.FileUtils;
import com.lorvelix.utils.SystemTool;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.core.ILiveLoginManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.Observable;
import rx.Single;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class StudentReadyActivity extends BaseReadyActivity implements RightContentController.IRightContentView, ILessonVIew {
    /**
     * Int extra read in onAttachedToWindow. When it is absent or 0 the screen checks the version
     * and logs in to live. Any positive value turns off setNeedActiveIn instead, and a value of 2
     * also shows the class-ended dialog.
     */
    public static final String EXTRA_INTENT_CLASS = "extra_intent_class";
    private StudentReadyAdapter adapter;
    private RightContentController mRightContentController;
    private StudentLessonPresenter lessonPresenter;
    private LoadingView loadingView;
    /**
     * Room to enter, taken only from a scheduled-lesson response that has a latestRoom with a
     * class id. It is nulled at the start of every getLessonData and in onStop for scheduled mode,
     * and goToLive does nothing while it is null.
     */
    private ApproachInfo approachInfo;
    /**
     * Set only when checkVersion shows an update dialog; true when force_upgrade is 1, which makes
     * goToLive refuse to enter class.
     */
    private boolean isForceUpdate;
    /**
     * 0 means no back press has been recorded yet, which onBackPressed treats as outside the exit
     * window.
     */
    private long lastBackPressTime;

    @Override
    public void init() {
        updateStar();
        adapter = new StudentReadyAdapter(this);
        mRecycleView.setLayoutManager(new LinearLayoutManager(this));
        mRecycleView.setAdapter(adapter);
        // bindContentData uses both adapter and mRightContentController, so it relies on this
        // method having run first.
        mRightContentController = new RightContentController(mRightContainer, this);
    }

    @Override
    public void bindContentData() {
        // The presenter reports its results back through getLessonData on this activity, whichever
        // repository class is passed to it.
        lessonPresenter = new StudentLessonPresenter(this);
        ClassInfo classInfo = DataCenter.getInstance().classInfo;
        boolean needAddLeft = true;
        Rect rect = null;
        SimpleSubscriber subscriber = null;
        if (classInfo != null && !TextUtils.isEmpty(classInfo.classId)) {//正式课优先
            // Scheduled and bought-course modes use the same item spacing: 14dp left, 3dp top, 6dp
            // right. The experience branch below uses 17dp left, 8dp top and nothing on the right.
            rect = new Rect(SystemTool.dip2px(this, 14), SystemTool.dip2px(this, 3), SystemTool.dip2px(this, 6), 0);
            adapter.setMode(StudentReadyAdapter.MODE_SCHEDULED_LESSON);
            subscriber = lessonPresenter.getLessonData(StudentLessonImpl.class);
            mRightContentController.initLessonView();
        } else {
            BuyCourseInfo courseInfo = DataCenter.getInstance().courseInfo;
            if (courseInfo != null && !TextUtils.isEmpty(courseInfo.courseId)) {
                rect = new Rect(SystemTool.dip2px(this, 14), SystemTool.dip2px(this, 3), SystemTool.dip2px(this, 6), 0);
                adapter.setMode(StudentReadyAdapter.MODE_LESSON);
                // Only the bought-course mode passes a course id. The scheduled and experience
                // modes load with the repository class alone.
                subscriber = lessonPresenter.getLessonData(courseInfo.courseId, CourseDataImpl.class);
                mRightContentController.initLessonView();
            } else {
                rect = new Rect(SystemTool.dip2px(this, 17), SystemTool.dip2px(this, 8), 0, 0);
                adapter.setMode(StudentReadyAdapter.MODE_ENJOY_LESSON);
                subscriber = lessonPresenter.getLessonData(ExperienceLessonImpl.class);
                // Only experience mode inflates the view stub, and it turns off needAddLeft for
                // the item decoration.
                mViewStub.inflate();
                mRightContentController.initExperienceView();
                needAddLeft = false;
            }
        }
        // Hands the request's subscriber to the base activity's subscription list. Each branch
        // above assigns one, so it is never null here.
        addSubscription(subscriber);
        mRecycleView.addItemDecoration(new SpaceItemDecoration(rect, needAddLeft));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        int code = getIntent().getIntExtra(EXTRA_INTENT_CLASS, 0);
        if (code > 0) {
            mRightContentController.setNeedActiveIn(false);
            if (code == 2) {
                TipsDialogUtil.createDialogWithBtn(this).setContent("老师结束上课,下课啦！").setOnClickListener(null).show();
            }
        } else {
            checkVersion();
            // Login on normal entry passes no callback, so its result is not observed here.
            // makeLive later checks the login state again and logs in with a callback if needed.
            TCLiveEngine.getInstance().doLogin(DataCenter.getInstance().loginInfo.jid, DataCenter.getInstance().loginInfo.
                    tlsToken, null);
        }
    }

    private void checkVersion() {
        VersionTool.getInstance().checkVersion(new SubscriberOnNextListener<AppInfo>() {
            @Override
            public void onNext(AppInfo appInfo) {
                // A null AppInfo leaves the GIF visibility as it was and shows no update dialog.
                if (appInfo == null) return;
                if (appInfo.gift_mode == 1) {
                    mIvGif.setVisibility(View.VISIBLE);
                } else {
                    mIvGif.setVisibility(View.INVISIBLE);
                }
                // The dialog appears only when the upgrade flag is 1 and the server version string
                // differs from the installed version name. For example, server "2.1.0" against
                // installed "2.0.0" with force_upgrade 1 shows the dialog and sets isForceUpdate
                // to true.
                if (appInfo.is_upgrade == 1 && !appInfo.app_version.equals(ContextUtils.getVersionName(ContextUtils.getContext()))) {
                    isForceUpdate = appInfo.force_upgrade == 1;
                    VersionTool.getInstance().showUpdateDialog(StudentReadyActivity.this, appInfo.description, appInfo.download_url, isForceUpdate, appInfo
                            .app_version);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // Errors coded HTTP_ERROR_UNKNOW are dropped silently. Every other error shows a
                // toast with the failure text followed by the server message.
                if (errCode == QDMobileException.HTTP_ERROR_UNKNOW) return;
                Toast.makeText(StudentReadyActivity.this, getString(R.string.pa_get_version_failed) + errMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void checkLoginToJump() {
        // A visible loading view means a login or a data refresh is still running, so repeated
        // live taps are ignored until it hides.
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) return;
        if (!ILiveLoginManager.getInstance().isLogin()) {
            doLogin();
        } else {
            checkPermissionAndEntry();
        }
    }

    private void addLoadingView(String tips) {
        // The view is created and reset only once. Later calls reuse it, changing the tip and
        // showing it again.
        if (loadingView == null) {
            loadingView = new LoadingView(this);
            content.addView(loadingView);
            loadingView.reset();
            loadingView.setTips(tips);
        } else {
            loadingView.setTips(tips);
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingView() {
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            // GONE keeps the view attached to content so addLoadingView can show it again.
            loadingView.setVisibility(View.GONE);
        }
    }

    private void doLogin() {
        // With no loginInfo nothing happens and no message is shown.
        if (DataCenter.getInstance().loginInfo != null) {
            addLoadingView("正在登陆直播SDK...");
            TCLiveEngine.getInstance().doLogin(DataCenter.getInstance().loginInfo.jid, DataCenter.getInstance().loginInfo.
                    tlsToken, new ILiveCallBack() {
                @Override
                public void onSuccess(Object data) {
                    // The SDK callback can arrive after the activity is destroyed, so both
                    // callbacks return early in that case instead of touching views.
                    if (isDestroyed()) return;
                    CommonLogger.i(TAG, "Login success:" + (data == null ? "" : data.toString()));
                    hideLoadingView();
                    checkPermissionAndEntry();
                }

                @Override
                public void onError(String module, int errCode, String errMsg) {
                    if (isDestroyed()) return;
                    CommonLogger.e(TAG, "Login fail!!! errCode:" + errCode + ",errMsg:" + errMsg + "，module:" + module);
                    hideLoadingView();
                    TipsDialogUtil.createDialogWithBtn(StudentReadyActivity.this).setContent("直播功能启动失败，请重试").setOnClickListener(new View
                            .OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry goes through checkLoginToJump again, so it rechecks the
                            // loading view and login state rather than calling doLogin directly.
                            checkLoginToJump();
                        }
                    }).show();
                }
            });
        }
    }

    @Override
    public void makeLive(boolean enterLessonWare) {
        Log.d("makeLive", "hello，你好");
        // A destroyed activity ignores the request to go live.
        if (isDestroyed()) return;
        checkLoginToJump();
    }

    //判断能否进入直播，同时申请权限
    private void checkPermissionAndEntry() {
        // If any of the three permissions is missing, they are requested together. Granting them
        // goes straight to goToLive without the camera probe. Refusing shows a retry toast when
        // isPermissionRationale reports true, and otherwise a dialog offering this app's system
        // settings page.
        if (!isGranted(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissionUnify(new Action1<Boolean>() {
                @Override
                public void call(Boolean granted) {
                    if (granted) {
                        goToLive();
                    } else {
                        Log.i(TAG, "permission failed");
                        isPermissionRationale(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean showRationale) {
                                if (showRationale) {
                                    Toast.makeText(StudentReadyActivity.this, "未获得权限，不能进入直播，请重试", Toast.LENGTH_SHORT).show();
                                } else {
                                    TipsDialogUtil.createDialogWithBtn(StudentReadyActivity.this).setContent("进入直播课堂需要获取视频、语音权限，是否前往设置")
                                            .setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    // The "package" URI built from this app's package
                                                    // name makes the settings screen open this app's
                                                    // details page.
                                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                                    startActivity(intent);
                                                }
                                            }).show();
                                }
                            }
                        }, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
            }, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            // With every permission already granted, the camera is still probed, and entry
            // continues only if the probe emits true.
            checkCameraPermissionObservable().subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean granted) {
                    if (granted) {
                        goToLive();
                    } else {
                        Toast.makeText(StudentReadyActivity.this, "未获得权限，不能进入直播，请重试", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Emits a single Boolean and never calls onCompleted. The probe runs on the IO scheduler and
     * its result arrives on the main thread.
     */
    public Observable<Boolean> checkCameraPermissionObservable() {
        Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {

                // The probe is skipped, with true emitted, when VoiceEngine is already initialised
                // or the device runs below API 23.
                if (VoiceEngine.getInstance().isInit()) {
                    subscriber.onNext(true);
                    return;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    subscriber.onNext(true);
                    return;
                }

                Camera mCamera = null;
                try {
                    // Opens front-facing cameras by index. Any exception ends the search, and
                    // mCamera keeps whatever was opened before it.
                    int num = Camera.getNumberOfCameras();
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    for (int i = 0; i < num; i++) {
                        Camera.getCameraInfo(i, info);
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            mCamera = Camera.open(i);
                        }
                    }
                } catch (Exception e) {
                }

                //camera为空说明被占用或者没有权限
                if (mCamera == null) {
                    subscriber.onNext(false);
                    return;
                }

                Camera.Parameters parameters;
                try {
                    parameters = mCamera.getParameters();
                } catch (Exception e) {
                    mCamera.release();
                    subscriber.onNext(false);
                    return;
                }
                try {
                    // Reads Camera's private mHasPermission field through reflection and emits its
                    // value after releasing the camera. If the field cannot be read, the camera is
                    // released and true is emitted.
                    Field mHasPermissionField = mCamera.getClass().getDeclaredField("mHasPermission");
                    mHasPermissionField.setAccessible(true);
                    boolean mHasPermission = (boolean) mHasPermissionField.get(mCamera);
                    mCamera.release();
                    mCamera = null;
                    subscriber.onNext(mHasPermission);
                } catch (Exception e) {
                    mCamera.release();
                    subscriber.onNext(true);
                }
            }
        });
        // subscribeOn moves the camera work off the main thread. observeOn lets subscribers show
        // toasts and start activities directly.
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    //进入直播
    private void goToLive() {
        // All three conditions must hold. Otherwise the call returns with no message, for example
        // while an update is forced or the controller has disabled the live button.
        if (approachInfo != null && !isForceUpdate && mRightContentController.getBtnLiveEnable()) {
            StudentClassActivity.start(StudentReadyActivity.this, approachInfo.wareInfo, approachInfo.roomInfo, approachInfo
                    .classInfo, approachInfo.finalRoomId, mRightContentController.getMillisInFuture());
            // The button is disabled before finish so a second call arriving before the activity
            // closes fails the enable check.
            mRightContentController.setBtnLiveEnable(false);
            StudentReadyActivity.this.finish();
        }
    }

    @Override
    public void refreshData() {
        // A refresh from the right-panel controller follows the same path as onRestart, so it
        // refetches only in scheduled mode.
        updateData();
    }

    @Override
    public void getLessonData(Object data) {
        // Clearing first means a result without a usable room leaves goToLive blocked.
        approachInfo = null;
        // The result type picks the handling. CourseInfoResult is wrapped as a one-item list,
        // ExperienceLesson supplies its course list, Response carries scheduled lessons, and
        // Integer only hides the loading view.
        if (data instanceof CourseInfoResult) {
            CourseInfoResult lessonInfo = (CourseInfoResult) data;
            List<CourseInfo> courseInfos = new ArrayList<>();
            courseInfos.add(lessonInfo.courseInfo);
            adapter.setData(courseInfos, StudentReadyAdapter.MODE_LESSON);
        } else if (data instanceof ExperienceLesson) {
            ExperienceLesson lessonInfo = (ExperienceLesson) data;
            adapter.setData(lessonInfo.courseList, StudentReadyAdapter.MODE_ENJOY_LESSON);
        } else if (data instanceof Response) {
            hideLoadingView();
            Response response = (Response) data;
            // The server timestamp header is read before the body and passed to updateTimeLeft
            // alongside the room start time.
            String timeStamp = response.headers().get("X-Qudian-Timestamp");
            try {
                // An error body containing "40397" is parsed as JSON. Its code and
                // login_device_name go out on RxBus as UnifiedData, and the method returns without
                // touching the list. A read or parse failure only prints a stack trace and falls
                // through to the body handling.
                if (response.errorBody() != null) {
                    String errorBody = response.errorBody().string();
                    if (errorBody.contains("40397")) {
                        JSONObject json = new JSONObject(errorBody);
                        String code = json.getString("code");
                        String name = json.getString("login_device_name");
                        RxBus.getDefault().post(new UnifiedData(code, name));
                        return;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Retrofit returns a null body for unsuccessful responses, so an error that is not
            // handled above leaves the list and panel unchanged.
            StudentLesson lessonInfo = (StudentLesson) response.body();
            if (lessonInfo != null) {
                adapter.setScheduleData(lessonInfo.lesson_list, StudentReadyAdapter.MODE_SCHEDULED_LESSON);
                // A room with a class id is stored and fed to the countdown and panel. The method
                // then starts cache cleanup, learning-info loading and the online-duration reset.
                // Without such a room the panel returns to the plain lesson view.
                if (lessonInfo.latestRoom != null && !TextUtils.isEmpty(lessonInfo.latestRoom.classId)) {
                    approachInfo = lessonInfo.latestRoom;
                    mRightContentController.updateTimeLeft(approachInfo.roomInfo.startTime, approachInfo.wareInfo.wareOrder, timeStamp);
                    mRightContentController.updateData(lessonInfo.latestRoom.classInfo);
                    clearClassWareFile();
                    BusinessManager.getInstance().getLearningInfo(approachInfo.roomId, null, null);
                    checkOnlineDuration(approachInfo.finalRoomId);
                } else {
                    mRightContentController.initLessonView();
                }
            }
        } else if (data instanceof Integer) {
            hideLoadingView();
        }
    }

    /**
     * Runs on the IO scheduler and only rewrites an existing cache entry. For example, a cached
     * entry for room A becomes room B, with the current user's jid and duration 0, when B is
     * loaded. With no entry, or the same room and jid, nothing is written.
     */
    private void checkOnlineDuration(final String roomId) {
        Single.just(roomId).map(new Func1<String, Object>() {
            @Override
            public Object call(String s) {
                OnlineDurationInfo old = CacheDAO.getInstance().getCache("student_online_time_cache", OnlineDurationInfo
                        .class);
                if (old != null && (!old.roomId.equals(roomId) || !old.jid.equals(DataCenter.getInstance().userInfo.jid))) {
                    old.roomId = roomId;
                    old.jid = DataCenter.getInstance().userInfo.jid;
                    old.duration = 0;
                    CacheDAO.getInstance().saveCache("student_online_time_cache", old);
                }
                return null;
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Passes the resource root and 1 to FileUtils.cleanLruDirectory on the IO scheduler. Failures
     * are swallowed, and the elapsed milliseconds and thread name are logged.
     */
    private void clearClassWareFile() {
        Single.just(DownloadManager.getResRootPath()).map(new Func1<String, Object>() {
            @Override
            public Object call(String root) {
                long time = System.currentTimeMillis();
                try {
                    FileUtils.cleanLruDirectory(new File(root), 1);
                } catch (Exception e) {
                }
                Log.d(TAG, "=========cast" + (System.currentTimeMillis() - time) + "========" + Thread.currentThread().getName());
                return null;
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // In scheduled mode the stored room, the list and the countdown are cleared so onRestart
        // shows freshly loaded data. Bitmap release happens in every mode.
        if (adapter.getMode() == StudentReadyAdapter.MODE_SCHEDULED_LESSON) {
            approachInfo = null;
            adapter.setScheduleData(new ArrayList(), StudentReadyAdapter.MODE_SCHEDULED_LESSON);
            mRightContentController.stopCountDown();
        }
        mRightContentController.bitmapRelease();
        System.gc();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only scheduled mode refetches in updateData. The other modes just refresh the star count
        // before the child icon is reset.
        updateData();
        mRightContentController.initChildIcon();
    }

    private void updateData() {
        updateStar();
        if (adapter.getMode() == StudentReadyAdapter.MODE_SCHEDULED_LESSON) {
            // The loading view shown here stays up until getLessonData receives a Response or an
            // Integer, and it blocks live entry in the meantime.
            addLoadingView("正在刷新数据...");
            addSubscription(lessonPresenter.getLessonData(StudentLessonImpl.class));
        }
    }

    @Override
    public void onBackPressed() {
        // A press stores the current time and shows the toast. A press within 2000 ms of the
        // stored one exits; a later press stores its own time and starts the window again.
        if (lastBackPressTime != 0 && (System.currentTimeMillis() - lastBackPressTime) <= 2000) {
            super.onBackPressed();
        } else {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
        }
    }
}
