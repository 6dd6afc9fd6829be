/*
 * Shows a splash image while it records a device identifier, checks the storage permission and the
 * saved login, then routes to the login, profile-setup or student screen. onCreate starts the
 * background decode, stamps startTime and calls getIMEICode. Control then runs through
 * saveIMEItoLocal, checkStorePermission, checkAlreadyLogin and optionally getUserInfo. Each branch
 * ends in jumpToActivity, which delays navigation so the splash stays up for at least MAXTIME from
 * startTime. The bitmap field is shared by the decode subscriber and onDestroy.
 */
package com.lorvelix.edu.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.models.LoginInfo;
import com.lorvelix.edu.models.UserInfo;
import com.lorvelix.edu.network.result.UserInfoResult;
import com.lorvelix.edu.utils.BusinessManager;
import com.lorvelix.network.http.Signature4OkHttpClient;
import com.lorvelix.prefs.ConfigPrefs;
import com.lorvelix.utils.IOUtils;
import com.lorvelix.utils.SystemTool;
import com.tbruyelle.rxpermissions.Permission;

import java.io.InputStream;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SplashActivity extends PermissionActivity {
    /**
     * Minimum splash duration in milliseconds, measured from startTime rather than from when the
     * screen is drawn.
     */
    public static int MAXTIME = 3*1000; //闪屏页加载时长(毫秒)
    private long startTime;

    ImageView ivSplash;
    private Bitmap bitmap;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ivSplash = (ImageView) this.findViewById(R.id.iv_splash);
        initSplashIcon();//获取IMEI码之前加载背景
        // Stamped after the decode is started but before the permission chain, so permission
        // dialogs count toward the minimum splash time.
        startTime = System.currentTimeMillis();
        getIMEICode();
    }


    /**
     * 检测存储权限
     */
    private void checkStorePermission() {

        // Both branches reach the same login decision. Without the permission, that decision runs
        // inside the callback whatever the result, and a denial only adds a toast when the
        // rationale flag is set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionEach(new Action1<Permission>() {
                @Override
                public void call(Permission permission) {
                    String permiss = "存储";
                    if (!permission.granted){
                        if (permission.shouldShowRequestPermissionRationale) {
                            Toast.makeText( SplashActivity.this, "请在设置中打开"+permiss+"权限", Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (checkAlreadyLogin()) {
                        getUserInfo(DataCenter.getInstance().loginInfo.jid);
                    } else {
                        jumpToActivity(LoginActivity.class);
                    }
                }
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        else{
            if (checkAlreadyLogin()) {
                getUserInfo(DataCenter.getInstance().loginInfo.jid);
            } else {
                jumpToActivity(LoginActivity.class);
            }
        }
    }

    private void getIMEICode(){
        // The callback saves an identifier whether or not the permission was granted, so a denied
        // request still lets startup continue.
        boolean isGrant = isGranted(Manifest.permission.READ_PHONE_STATE);
        if (!isGrant) {
            requestPermissionEach(new Action1<Permission>() {
                @Override
                public void call(Permission permission) {
                    //即使没有授权IMEI码也生成本地UUID码保存本地,以防权限被拒导致无法登陆
                    saveIMEItoLocal();
                }
            }, Manifest.permission.READ_PHONE_STATE);
        } else {
            saveIMEItoLocal();
        }
    }

    private void saveIMEItoLocal() {
        String uuid = null;
        boolean change = false;
        // Any failure reading the IMEI is swallowed, leaving uuid null so the generated fallback
        // below is used.
        try {
            uuid = SystemTool.getPhoneIMEI(SplashActivity.this);
        } catch (Exception e) {
        }
        //如果获取不到IMEI就自己形成一个UUID码
        if (TextUtils.isEmpty(uuid)) {
            uuid = SystemTool.generateRandomUUID();
            change = true;
        }
        //UUID码每次都是新生成的,本地已有值时不再覆盖
        if (change && !TextUtils.isEmpty(SystemTool.getPhoneIMEILocal())) {
        } else {
            //对手机IMEI进行记录
            ConfigPrefs.getInstance().write("uuid", uuid);
        }
        // Runs on every path, so the storage check and login routing always follow the identifier
        // step.
        checkStorePermission();
    }

    /**
     * 判断是否已登录 如登录则初始化http签名数据
     *
     * @return 是否login
     */
    private boolean checkAlreadyLogin(){
        LoginInfo loginInfo = DataCenter.getInstance().loginInfo;
        if (loginInfo == null) {
            return false;
        }
        // Signing data is set here before any request. getUserInfo is only called after this
        // returns true, so its request has credentials.
        Signature4OkHttpClient.init(loginInfo.jid, loginInfo.pwd);
        return true;
    }

    private void getUserInfo(String jid) {
        BusinessManager.getInstance().getUserInfo(jid, new BusinessManager.NextCallBack() {
            @Override
            public <T> void next(T data) {
                // Assumes the callback data is a UserInfoResult; any other type would throw
                // ClassCastException here.
                UserInfo userInfo = ((UserInfoResult) data).userInfo;
                if (userInfo != null) {
                    // An account with no nickname is sent to profile setup before anything else is
                    // checked.
                    if (TextUtils.isEmpty(userInfo.nickName)) {
                        jumpToActivity(LoginUserInfoActivity.class);
                    } else {
                        //老师端暂不支持,仅提示
                        if (userInfo.isTeacher()) {
                            Toast.makeText(SplashActivity.this, "Android客户端暂不支持老师登录，请在iOS端登录", Toast.LENGTH_SHORT).show();
                        } else{
                            //学生端跳转进入准备页面
                            jumpToActivity(StudentReadyActivity.class);
                        }
                    }
                } else {
                    Toast.makeText(SplashActivity.this, "登录失败，请重试", Toast.LENGTH_SHORT).show();
                    jumpToActivity(LoginActivity.class);
                }
            }
        }, new BusinessManager.ErrorCallBack() {
            @Override
            public void error(int code, String msg) {
                // Any error code goes back to login; the code and message are not inspected.
                jumpToActivity(LoginActivity.class);
            }
        });
    }

    private void jumpToActivity(final Class clz) {
        // Example: if 1200 ms have passed, the jump waits 1800 ms; if 4000 ms have passed, it runs
        // at once with a delay of 0.
        long spendTime = System.currentTimeMillis() - startTime;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, clz));
                // Finishing removes the splash from the back stack, so Back from the next screen
                // does not return here.
                finish();
            }
        }, MAXTIME > spendTime ? MAXTIME - spendTime : 0);
    }

    //初始化背景图片
    public void initSplashIcon() {
        addSubscription(Single.just(true)
                .map(new Func1<Boolean, Bitmap>() {
                    @Override
                    public Bitmap call(Boolean ignored) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // RGB_565 uses two bytes per pixel instead of four, halving the memory of
                        // the full-screen image.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        InputStream in = SplashActivity.this.getResources().openRawResource(R.raw.img_start);
                        Bitmap bitmap = BitmapFactory.decodeStream(in,
                                null, options);
                        IOUtils.close(in);
                        return bitmap;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap decoded) {
                        bitmap = decoded;
                        ivSplash.setImageBitmap(bitmap);
                    }
                }));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending jump is dropped whether or not the image was set. The rest runs only when an
        // image was set: the view is cleared before recycle so it never draws a recycled bitmap.
        handler.removeCallbacksAndMessages(null);
        if(null != ivSplash.getDrawable()) {
            Log.d(TAG, "onDestroy recycle bitmap");
            ivSplash.setImageDrawable(null);
            if (null != bitmap) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        System.gc();
    }
}
