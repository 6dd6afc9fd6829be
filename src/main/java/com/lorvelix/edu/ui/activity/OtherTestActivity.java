/*
 * Shows a device check screen: total and available memory, network speed, and whether camera,
 * microphone and storage permissions are granted. onCreate binds the views, paints each permission
 * row through check, fills the memory rows in init, and starts checkAndsetDesc, which every second
 * rebuilds the warning text from the permissions still missing. Tapping a permission row asks for
 * that permission and repaints the row from the answer. Tapping the network row runs a speed test
 * whose callbacks post their view updates through mHandler. All permission paths go through
 * checkItemWithCallBack, which picks the success or fail Runnable.
 */
package com.lorvelix.edu.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lorvelix.edu.R;
import com.lorvelix.edu.utils.DeviceUtil;
import com.tbruyelle.rxpermissions.Permission;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.tencent.ilivesdk.tools.speedtest.ILiveServerInfo;
import com.tencent.ilivesdk.tools.speedtest.ILiveSpeedTestCallback;
import com.tencent.ilivesdk.tools.speedtest.ILiveSpeedTestManager;
import com.tencent.ilivesdk.tools.speedtest.ILiveSpeedTestRequestParam;
import com.tencent.ilivesdk.tools.speedtest.ILiveSpeedTestResult;

import java.util.List;

import rx.functions.Action1;

public class OtherTestActivity extends BaseSettingActivity implements View.OnClickListener{
    private TextView tvMemory, tvSpace, tvNetState, tvCamera, tvMic, tvStore, desc;
    /**
     * Declared as View, so each use casts to ImageView before setting the tick or cross icon.
     */
    private View ivMemory, ivSpace, ivNetState, ivCamera, ivMic, ivStore;
    private RxPermissions mRxPermissions;
    private Handler mHandler;
    /**
     * Holds the warning text shown in desc. checkAndsetDesc empties it before each round, and the
     * three-argument check appends one line per missing permission.
     */
    private StringBuilder builder;
    /**
     * The permission names are set at the start of onCreate, before any check reads them. The
     * description strings are set later, but still before checkAndsetDesc first runs a second
     * after onCreate.
     */
    private String micPermission, micDesc, cameraPermission, cameraDesc, storePermission, storeDesc;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraPermission = Manifest.permission.CAMERA;
        micPermission = Manifest.permission.RECORD_AUDIO;
        storePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        setContentView(R.layout.other_test);
        setTitle("设备测试");
        tvMemory = (TextView) findViewById(R.id.tv_memory);
        tvSpace = (TextView) findViewById(R.id.tv_space);
        tvNetState = (TextView) findViewById(R.id.tv_net_state);
        tvNetState.setText("点击测速");
        tvNetState.setTextColor(getResources().getColor(R.color.color_7e00ff));
        tvCamera = (TextView) findViewById(R.id.tv_camera);
        ivCamera = findViewById(R.id.iv_camera);
        // Paints the camera row from the current grant state without asking the user. check passes
        // needRequested as false, so a missing grant runs the second Runnable.
        check(cameraPermission, new Runnable() {
            @Override
            public void run() {
                tvCamera.setText("已开启");
                tvCamera.setTextColor(getResources().getColor(R.color.color_7e00ff));
                ((ImageView)ivCamera).setImageResource(R.mipmap.icon_state_bigright);
            }
        }, new Runnable() {
            @Override
            public void run() {
                tvCamera.setText("点击开启");
                tvCamera.setTextColor(getResources().getColor(R.color.color_7e00ff));
                ((ImageView)ivCamera).setImageResource(R.mipmap.icon_state_bigwrong);
            }
        });
        tvMic = (TextView) findViewById(R.id.tv_mic);
        ivMic = findViewById(R.id.iv_mic);
        check(micPermission, new Runnable() {
            @Override
            public void run() {
                tvMic.setText("已开启");
                tvMic.setTextColor(getResources().getColor(R.color.color_7e00ff));
                ((ImageView)ivMic).setImageResource(R.mipmap.icon_state_bigright);
            }
        }, new Runnable() {
            @Override
            public void run() {
                tvMic.setText("点击开启");
                tvMic.setTextColor(getResources().getColor(R.color.color_7e00ff));
                ((ImageView)ivMic).setImageResource(R.mipmap.icon_state_bigwrong);
            }
        });
        tvStore = (TextView) findViewById(R.id.tv_store);
        ivStore = findViewById(R.id.iv_store);
        check(storePermission, new Runnable() {
            @Override
            public void run() {
                tvStore.setText("已开启");
                tvStore.setTextColor(getResources().getColor(R.color.color_7e00ff));
                ((ImageView)ivStore).setImageResource(R.mipmap.icon_state_bigright);
            }
        }, new Runnable() {
            @Override
            public void run() {
                tvStore.setText("点击开启");
                tvStore.setTextColor(getResources().getColor(R.color.color_7e00ff));
                ((ImageView)ivStore).setImageResource(R.mipmap.icon_state_bigwrong);
            }
        });
        ivMemory = findViewById(R.id.iv_memory);
        ivSpace = findViewById(R.id.iv_space);
        ivNetState = findViewById(R.id.iv_net_state);
        // The network icon stays hidden until a speed test finishes and onFinish shows it.
        ivNetState.setVisibility(View.GONE);
        desc = (TextView) findViewById(R.id.tv_permission_desc);

        tvNetState.setOnClickListener(this);
        tvCamera.setOnClickListener(this);
        tvMic.setOnClickListener(this);
        tvStore.setOnClickListener(this);
        // Created on the main thread here, so Runnables that the speed test callbacks post to it
        // update views on that thread.
        mHandler = new Handler();
        builder = new StringBuilder();
        micDesc = "未开启麦克风权限，上课时老师将无法听到孩子的声音";
        cameraDesc = "未开启摄像头权限，上课时老师将无法看到孩子的影像";
        storeDesc = "未开启存储权限，孩子将无法正常上课";
        // These two calls come last because they read the views, builder and description strings
        // assigned above.
        init();
        checkAndsetDesc();
    }

    // Re-checks the permissions every second and rebuilds the description text.
    private void checkAndsetDesc() {
        // Each run schedules the next one on mHandler, until onDestroy removes it. Clearing builder
        // first keeps warnings from piling up across rounds. The order is camera, microphone,
        // storage, and only the last separator lacks a line break: with camera and storage
        // missing, the text is cameraDesc then ";\n", then storeDesc then ";".
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(builder.length()>0){
                    builder.delete(0, builder.length());
                    desc.setText("");
                }
                check(cameraPermission, cameraDesc, ";\n");
                check(micPermission, micDesc, ";\n");
                check(storePermission, storeDesc, ";");
                checkAndsetDesc();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Reads the memory strings from DeviceUtil and judges only their first space-separated token
     * as a number. A token that fails to parse still gets the tick icon.
     */
    private void init() {
        String totalMemory = DeviceUtil.getTotalMemory(this);
        tvMemory.setText(totalMemory);
        String totalValue = totalMemory.split(" ")[0];
        try {
            float v = Float.valueOf(totalValue);
            // A total of 1 or more gets the tick. For example, a first token of "2.5" passes and
            // "0.5" fails.
            if (v>=1){
                ((ImageView)ivMemory).setImageResource(R.mipmap.icon_state_bigright);
            }else {
                ((ImageView)ivMemory).setImageResource(R.mipmap.icon_state_bigwrong);
            }
        }catch (Exception e){
            ((ImageView)ivMemory).setImageResource(R.mipmap.icon_state_bigright);
        }
        String availMemory = DeviceUtil.getAvailMemory(this);
        tvSpace.setText(availMemory);
        String availValue = availMemory.split(" ")[0];
        try {
            float v = Float.valueOf(availValue);
            // The available figure is multiplied by 1024 and compared with 100. For example, 0.1
            // gives 102.4 and passes, while 0.09 gives 92.16 and fails.
            if (v*1024 >= 100){
                ((ImageView)ivSpace).setImageResource(R.mipmap.icon_state_bigright);
            }else {
                ((ImageView)ivSpace).setImageResource(R.mipmap.icon_state_bigwrong);
            }
        }catch (Exception e){
            ((ImageView)ivSpace).setImageResource(R.mipmap.icon_state_bigright);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the network row and the three permission rows have this listener. The permission
        // rows prompt the user only if the grant is still missing. Unlike the Runnables in
        // onCreate, these leave the text color unchanged.
        switch (v.getId()) {
            case R.id.tv_net_state:
                startSpeedTest();
                break;
            case R.id.tv_camera:
                requestPermission(cameraPermission, new Runnable() {
                    @Override
                    public void run() {
                        tvCamera.setText("已开启");
                        ((ImageView)ivCamera).setImageResource(R.mipmap.icon_state_bigright);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        tvCamera.setText("点击开启");
                        ((ImageView)ivCamera).setImageResource(R.mipmap.icon_state_bigwrong);
                    }
                });
                break;
            case R.id.tv_mic:
                requestPermission(micPermission, new Runnable() {
                    @Override
                    public void run() {
                        tvMic.setText("已开启");
                        ((ImageView)ivMic).setImageResource(R.mipmap.icon_state_bigright);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        tvMic.setText("点击开启");
                        ((ImageView)ivMic).setImageResource(R.mipmap.icon_state_bigwrong);
                    }
                });
                break;
            case R.id.tv_store:
                requestPermission(storePermission, new Runnable() {
                    @Override
                    public void run() {
                        tvStore.setText("已开启");
                        ((ImageView)ivStore).setImageResource(R.mipmap.icon_state_bigright);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        tvStore.setText("点击开启");
                        ((ImageView)ivStore).setImageResource(R.mipmap.icon_state_bigwrong);
                    }
                });
                break;
            default:
                break;
        }

    }

    /**
     * Creates RxPermissions on first use. requestEach delivers one Permission to action for each
     * requested name.
     */
    private void requestPermission(Action1<Permission> action, String... permissions){
        if(mRxPermissions == null){
            mRxPermissions = new RxPermissions(this);
        }
        mRxPermissions.requestEach(permissions).subscribe(action);
    }

    /**
     * If the permission is already granted, runs success at once. Otherwise it either prompts the
     * user, when needRequested is true, and picks success or fail from the answer, or it runs fail
     * directly. Either Runnable may be null, and then that outcome does nothing.
     */
    private void checkItemWithCallBack(String permission, boolean needRequested, final Runnable success, final Runnable fail) {
        if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
            if(needRequested){
                requestPermission(new Action1<Permission>() {
                    @Override
                    public void call(Permission permission) {
                        if(permission.granted){
                            if(success != null)
                                success.run();
                        }else{
                            if(fail != null)
                                fail.run();
                        }
                    }
                }, permission);
            }else{
                if(fail != null)
                    fail.run();
            }
        }else{
            if(success != null)
                success.run();
        }
    }

    /**
     * Only the fail path is used: a missing permission appends its description and separator to
     * builder and republishes the whole text. A granted permission adds nothing.
     */
    private void check(String permission, final String descrition, final String seperator) {
        checkItemWithCallBack(permission, false, null, new Runnable() {
            @Override
            public void run() {
                builder.append(descrition + seperator);
                desc.setText(builder.toString());
            }
        });
    }

    /**
     * Check-only variant that never prompts the user.
     */
    private void check(String permission, Runnable success, Runnable fail){
        checkItemWithCallBack(permission, false, success, fail);
    }

    /**
     * Prompting variant that asks the user only when the permission is not yet granted.
     */
    private void requestPermission(String permission, Runnable success, Runnable fail){
        checkItemWithCallBack(permission, true, success, fail);
    }

    private void startSpeedTest(){
        // roomId and callType are passed to the SDK exactly as set here.
        ILiveSpeedTestRequestParam param= new ILiveSpeedTestRequestParam();
        param.roomId =0;
        param.callType =1;

        // The callbacks touch views only through mHandler.post. onProgress is empty, so the label
        // changes only on start, finish and error.
        ILiveSpeedTestCallback callback =new ILiveSpeedTestCallback() {
            @Override
            public void onStart(List<ILiveServerInfo> serverInfos){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        tvNetState.setText("正在测速，请稍后...");
                    }
                });
            }
            @Override
            public void onProgress(ILiveServerInfo server, final int progress, final  int result){
            }
            @Override
            public void onFinish( final List<ILiveSpeedTestResult> results){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each result overwrites the same label and icon, so the last result in
                        // the list decides what stays shown. With an empty list the label keeps
                        // the in-progress text and the icon stays hidden.
                        for (int i = 0; i < results.size(); i++) {
                            ILiveSpeedTestResult speedTestResult = results.get(i);
                            int avgRtt = speedTestResult.getAvgRtt();
                            ivNetState.setVisibility(View.VISIBLE);
                            // An average round trip from 0 to 2000 inclusive counts as good. For
                            // example, 150 shows good, while 2500 or a negative value shows poor.
                            if ((avgRtt >= 0) && (avgRtt <= 2000)) {
                                tvNetState.setText("良好");
                                ((ImageView)ivNetState).setImageResource(R.mipmap.icon_state_bigright);
                            } else {
                                tvNetState.setText("较差");
                                ((ImageView)ivNetState).setImageResource(R.mipmap.icon_state_bigwrong);
                            }
                        }
                    }
                });
            }
            @Override
            public void onError(int error, String errorDetail){
                // Only error -1 restarts the test, by stopping it and calling startSpeedTest again. Any
                // other error leaves the label as it was.
                if(error==-1) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            //SDK遇到错误时停止之前的测试并重新开始
                            ILiveSpeedTestManager.getInstance().stopSpeedTest();
                            startSpeedTest();
                            tvNetState.setText("正在测速，请稍后...");
                        }
                    });
                }
            }
        };
        ILiveSpeedTestManager.getInstance().requestSpeedTest(param, callback);
    }

}
