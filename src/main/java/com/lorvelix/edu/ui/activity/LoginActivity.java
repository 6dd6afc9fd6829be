/*
 * Runs a phone-number and SMS-code login screen. Text watchers on the two fields enable the
 * get-code control only for an eleven-digit number, and the login button only when the code is
 * also six digits. Tapping get-code starts a one-second countdown that keeps that control locked
 * until it runs out. Tapping login shows a loading overlay, then chains checkLogin, login and
 * getUserInfo through BusinessManager callbacks; each step either moves to another screen, asks to
 * take over a session on another device, or hides the overlay on failure. hasSendCode and
 * timeCount are shared by the countdown and the phone watcher.
 */
package com.lorvelix.edu.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.models.LoginInfo;
import com.lorvelix.edu.models.MobileAccount;
import com.lorvelix.edu.models.UserInfo;
import com.lorvelix.edu.network.result.CheckLoginResult;
import com.lorvelix.edu.network.result.LoginResult;
import com.lorvelix.edu.network.result.UserInfoResult;
import com.lorvelix.edu.ui.view.LoadingView;
import com.lorvelix.edu.utils.BusinessManager;
import com.lorvelix.edu.utils.TipsDialogUtil;
import com.lorvelix.network.http.Signature4OkHttpClient;
import com.lorvelix.utils.SystemTool;

import java.util.List;

public class LoginActivity extends PermissionActivity implements View.OnClickListener {

    /**
     * Created lazily by the first countdown; once it is non-null, timeCount is no longer reset on
     * entry to cutdownTime, so later resets come only from the countdown's final tick.
     */
    private Handler mHandler;
    private EditText phone;
    private EditText code;
    private TextView getCode;
    private Button loginBtn;

    private BusinessManager manager;
    private LoadingView loadingView;
    private FrameLayout content;

    /**
     * Set on a get-code tap and cleared when the countdown ends; while true the phone watcher
     * returns early, so editing the number cannot re-enable get-code mid-countdown.
     */
    private boolean hasSendCode = false;

    private int timeCount;

    public static final int MAXCOUNT = 60;

    /**
     * Read once here and reused as the device identifier in checkLogin and every login call.
     */
    private String phoneIMEI;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phoneIMEI = SystemTool.getPhoneIMEILocal();
        manager = BusinessManager.getInstance();
        setContentView(R.layout.login_main);
        initViewAndListener();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Only touches that reach the activity itself, i.e. not consumed by a child view, get
        // here; on touch-down the keyboard of the focused view's window is hidden, and nothing
        // happens if no view has focus or it has no window token.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）
            if (getCurrentFocus() != null) {
                IBinder iBinder = getCurrentFocus().getWindowToken();
                if (iBinder != null) {
                    imm.hideSoftInputFromWindow(iBinder, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Each call posts one runnable a second later, and that runnable calls cutdownTime again, so a
     * single chain ticks once per second. Starting at 60, the first tick shows 59; after 60 ticks
     * timeCount is 0, and the 61st tick resets the counter and re-enables the control, so a cycle
     * lasts about 61 seconds.
     */
    private void cutdownTime() {
        if (mHandler == null) {
            mHandler = new Handler();
            timeCount = MAXCOUNT;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (timeCount > 0) {
                    timeCount--;
                    LoginActivity.this.getCode.setText(timeCount + "秒后重发");
                    cutdownTime();
                } else {
                    // Reset here because mHandler already exists, so the MAXCOUNT assignment in
                    // the null check will not run again for the next tap.
                    timeCount = MAXCOUNT;
                    LoginActivity.this.getCode.setText("重新获取验证码");
                    LoginActivity.this.getCode.setEnabled(true);
                    LoginActivity.this.getCode.setTextColor(getResources().getColor(R.color.color_7e00ff));
                    hasSendCode = false;
                }
            }
        }, 1 * 1000);
    }

    private void initViewAndListener() {
        content = findViewById(R.id.fl_content);
        phone = findViewById(R.id.et_phone);
        code = findViewById(R.id.et_code);
        getCode = findViewById(R.id.tv_get_code);
        loginBtn = findViewById(R.id.login);
        getCode.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        findViewById(R.id.iv_clear).setOnClickListener(this);
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (hasSendCode)
                    return;
                // On a valid number the login button is only ever enabled here, never disabled;
                // the code watcher disables it when the code becomes invalid.
                if (checkPhone(editable.toString())) {
                    LoginActivity.this.getCode.setEnabled(true);
                    LoginActivity.this.getCode.setTextColor(getResources().getColor(R.color.color_7e00ff));
                    if (checkAuthCode(code.getText().toString().trim()))
                        LoginActivity.this.loginBtn.setEnabled(true);
                } else {
                    LoginActivity.this.getCode.setEnabled(false);
                    LoginActivity.this.getCode.setTextColor(getResources().getColor(R.color.color_aaaaaa));
                    LoginActivity.this.loginBtn.setEnabled(false);
                }
            }
        });
        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rule as the phone watcher, but checked from the code side, so typing the
                // last code digit can enable login even while hasSendCode blocks the phone
                // watcher.
                if (checkPhone(phone.getText().toString().trim()) && checkAuthCode(editable.toString())) {
                    loginBtn.setEnabled(true);
                } else {
                    loginBtn.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        String phoneNumber = phone.getText().toString().trim();
        String authCode = code.getText().toString().trim();
        switch (view.getId()) {
            case R.id.tv_get_code:
                // The countdown starts and the control is disabled before the number is checked,
                // so an invalid number still locks get-code for the whole countdown; only a valid
                // number triggers the request and the notice dialog.
                hasSendCode = true;
                cutdownTime();
                getCode.setEnabled(false);
                getCode.setTextColor(getResources().getColor(R.color.color_aaaaaa));
                if (checkPhone(phoneNumber)) {
                    manager.getAuthCode(phoneNumber);
                    TipsDialogUtil.createBaseDialog(this).setContent("验证码已通过短信发送给你\n请稍等...").showAndHideAfterSeconds();

                }
                break;
            case R.id.iv_clear:
                phone.setText("");
                break;
            case R.id.login:
                // The overlay is built and added to fl_content on the first login tap only; later
                // taps just show it again, and every failure path below hides it with GONE.
                if (loadingView == null) {
                    loadingView = new LoadingView(this);
                    content.addView(loadingView);
                    loadingView.reset();
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                }
                // The typed SMS code is passed as the cksn argument, which the later login calls
                // receive unchanged.
                checkLogin(authCode, phoneNumber, phoneIMEI);
                break;
        }
    }

    /**
     * Requires exactly eleven digits: one leading digit plus ten more. For example "12345678901"
     * passes, while a ten-digit string or one containing a space fails.
     */
    private boolean checkPhone(String phone) {
        if (TextUtils.isEmpty(phone))
            return false;
        String pattern = "^[0-9]\\d{10}$";
        return phone.matches(pattern);
    }

    /**
     * Requires exactly six digits, e.g. "123456" passes and "12345a" or "1234567" fail.
     */
    private boolean checkAuthCode(String code) {
        if (TextUtils.isEmpty(code))
            return false;
        String pattern = "^[0-9]\\d{5}$";
        return code.matches(pattern);
    }

    /**
     * Cancelling only hides the overlay and leaves the user on this screen; confirming logs in
     * with the existing account's jid from this device.
     */
    private void showConfirmDialog(final MobileAccount account, final String mobile, final String cksn) {
        TipsDialogUtil.createDialogWithBtn(this).setContent("你的账号已经在另一个设备" + account.deviceName
                + "上登录,确定要在这台设备上登录?").setOnCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingView.setVisibility(View.GONE);
            }
        }).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login(account.jid, mobile, cksn, phoneIMEI, Build.MODEL, "");
            }
        }).show();
    }

    /**
     * finish() after starting the target removes this screen from the back stack, so back does not
     * return to login.
     */
    private void jumpToActivity(Class target) {
        Intent intent = new Intent();
        intent.setClass(this, target);
        startActivity(intent);
        finish();
    }

    /**
     * Only the first returned account is used. If there are no accounts, the user logs in as new
     * with an empty jid. A device name that differs from this model asks for confirmation. A
     * matching model with a stored LoginInfo skips login and reuses the stored credentials. An
     * account with no device name, or a match with nothing stored, logs in with the account's jid.
     */
    private void checkLogin(String cksn, final String mobile, final String imei) {
        manager.checkLogin(cksn, mobile, imei, new BusinessManager.NextCallBack() {
            @Override
            public <T> void next(T data) {
                CheckLoginResult result = (CheckLoginResult) data;
                List<MobileAccount> accounts = result.accounts;
                if (accounts == null || accounts.size() <= 0) {
                    //新用户
                    login("", mobile, cksn, phoneIMEI, Build.MODEL, "");
                } else {
                    MobileAccount account = accounts.get(0);
                    if (!TextUtils.isEmpty(account.deviceName)) {
                        if (!android.os.Build.MODEL.equals(account.deviceName))
                            showConfirmDialog(account, mobile, cksn);
                        else {
                            LoginInfo info = DataCenter.getInstance().loginInfo;
                            if (info == null) {
                                login(account.jid, mobile, cksn, phoneIMEI, Build.MODEL, "");
                            } else {
                                // Same initialisation that login performs with fresh credentials,
                                // done here with the stored jid and pwd before user info is
                                // fetched.
                                Signature4OkHttpClient.init(info.jid, info.pwd);
                                getUserInfo(info.jid);
                            }
                        }
                    } else {
                        login(account.jid, mobile, cksn, phoneIMEI, Build.MODEL, "");
                    }
                }
            }
        }, new BusinessManager.ErrorCallBack() {
            @Override
            public void error(int code, String msg) {
                TipsDialogUtil.createBaseDialog(LoginActivity.this).setContent(msg).showAndHideAfterSeconds();
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Passes its arguments to manager.login, except imageSeq. On success with loginInfo present,
     * it initialises the signing client first and then routes on the returned nickname; a result
     * without loginInfo or any error shows a retry toast and hides the overlay.
     */
    private void login(String jid, String mobile, String cksn, String imei, String model, String imageSeq) {
        manager.login(jid, mobile, cksn, imei, model, new BusinessManager.NextCallBack() {
            @Override
            public <T> void next(T data) {
                LoginResult result = (LoginResult) data;
                LoginInfo loginInfo = result.loginInfo;
                if (loginInfo != null) {
                    Signature4OkHttpClient.init(loginInfo.jid, loginInfo.pwd);
                    String nick = result.userInfo.nickName;
                    // A null nickname, or one of only spaces once trimmed, counts as missing, sending
                    // the user to profile setup with a slide animation instead of fetching user info.
                    if (nick == null || TextUtils.isEmpty(nick.trim())) {
                        jumpToActivity(LoginUserInfoActivity.class);
                        overridePendingTransition(R.anim.ani_right_in, R.anim.ani_left_out);
                    } else {
                        getUserInfo(loginInfo.jid);
                    }
                } else {
                    Toast.makeText(LoginActivity.this, "登录失败，请重试",Toast.LENGTH_SHORT).show();
                    loadingView.setVisibility(View.GONE);
                }
            }
        }, new BusinessManager.ErrorCallBack() {
            @Override
            public void error(int code, String msg) {
                Toast.makeText(LoginActivity.this, "登录失败，请重试",Toast.LENGTH_SHORT).show();
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Routes on the fetched profile: a missing nickname goes to profile setup, and a teacher stays
     * here with a toast and the overlay hidden. Anyone else goes to StudentReadyActivity. A null
     * profile or a request error shows the retry toast and hides the overlay.
     */
    private void getUserInfo(final String jid) {
        manager.getUserInfo(jid, new BusinessManager.NextCallBack() {
            @Override
            public <T> void next(T data) {
                UserInfo info = ((UserInfoResult) data).userInfo;
                if(info != null) {
                    if (TextUtils.isEmpty(info.nickName)) {
                        jumpToActivity(LoginUserInfoActivity.class);
                    } else if (info.isTeacher()) {
                        Toast.makeText(LoginActivity.this, "Android客户端暂不支持老师登录，请在iOS端登录", Toast.LENGTH_SHORT).show();
                        loadingView.setVisibility(View.GONE);
                    } else {
                        jumpToActivity(StudentReadyActivity.class);
                    }
                } else {
                    Toast.makeText(LoginActivity.this, "登录失败，请重试",Toast.LENGTH_SHORT).show();
                    loadingView.setVisibility(View.GONE);
                }
            }
        }, new BusinessManager.ErrorCallBack() {
            @Override
            public void error(int code, String msg) {
                Toast.makeText(LoginActivity.this, "登录失败，请重试",Toast.LENGTH_SHORT).show();
                loadingView.setVisibility(View.GONE);
            }
        });
    }
}
