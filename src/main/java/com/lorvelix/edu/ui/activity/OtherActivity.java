/*
 * Settings screen showing the user's name, avatar, phone and installed version, with links to
 * sub-screens, an update check and logout. Profile data is re-read from DataCenter and the version
 * check is re-run on every resume, so changes made in sub-screens show on return. The check's
 * result is kept in appInfo, and the update button only appears when the server flags an upgrade
 * to a different version. Logout asks for confirmation, calls BusinessManager.logout, and on
 * success posts a UnifiedData event on RxBus for other listeners to act on.
 */
package com.lorvelix.edu.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.engine.ImageEngine;
import com.lorvelix.edu.models.AppInfo;
import com.lorvelix.edu.models.LoginInfo;
import com.lorvelix.edu.models.UnifiedData;
import com.lorvelix.edu.models.UserInfo;
import com.lorvelix.edu.network.result.HttpResult;
import com.lorvelix.edu.subscriber.SubscriberOnNextListener;
import com.lorvelix.edu.ui.tool.VersionTool;
import com.lorvelix.edu.utils.BusinessManager;
import com.lorvelix.edu.utils.RxBus;
import com.lorvelix.edu.utils.TipsDialogUtil;
import com.lorvelix.exception.QDMobileException;
import com.lorvelix.utils.ContextUtils;
import com.lorvelix.utils.SystemTool;

public class OtherActivity extends BaseSettingActivity {
    private TextView tvPhone;
    private TextView tvName;
    private TextView tvVersion;
    private ImageView ivAvatar;
    private BusinessManager manager;
    private View btnUpdate;
    /**
     * Last result of the version check; it can be null and is what the update click acts on.
     */
    private AppInfo appInfo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = BusinessManager.getInstance();
        setContentView(R.layout.other_main);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvPhone = (TextView) findViewById(R.id.tv_phone);
        tvVersion = (TextView) findViewById(R.id.tv_version);
        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        btnUpdate = findViewById(R.id.btn_update);
        // onClickListener is a field initializer, so it already exists when these calls run.
        findViewById(R.id.btn_info).setOnClickListener(onClickListener);
        findViewById(R.id.btn_exchange).setOnClickListener(onClickListener);
        findViewById(R.id.btn_video).setOnClickListener(onClickListener);
        findViewById(R.id.btn_test).setOnClickListener(onClickListener);
        findViewById(R.id.btn_version).setOnClickListener(onClickListener);
        findViewById(R.id.btn_quit).setOnClickListener(onClickListener);
        btnUpdate.setOnClickListener(onClickListener);
        setTitle("其他");
        tvVersion.setText(ContextUtils.getVersionName(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserInfo userInfo = DataCenter.getInstance().userInfo;
        LoginInfo loginInfo = DataCenter.getInstance().loginInfo;
        if (null != userInfo) {
            tvName.setText(userInfo.nickName);
            // The avatar URL is requested at 60dp square converted to pixels, then circle-cropped
            // into ivAvatar.
            Glide.with(this).load(ImageEngine.getImageUrl(userInfo.avatar, SystemTool.dip2px(this, 60), SystemTool.dip2px(this, 60))).apply(RequestOptions.circleCropTransform()).into(ivAvatar);
        }
        if (null != loginInfo) {
            tvPhone.setText(loginInfo.mobile);
        }
        VersionTool.getInstance().checkVersion(new SubscriberOnNextListener<AppInfo>() {
            @Override
            public void onNext(AppInfo appInfo) {
                // Stored even when null, so a later click sees the latest result.
                OtherActivity.this.appInfo = appInfo;
                if (appInfo != null && appInfo.is_upgrade == 1) {
                    // Shown only when the server flags an upgrade and the version string differs
                    // from the installed one; nothing here hides the button again once shown.
                    if (!appInfo.app_version.equals(ContextUtils.getVersionName(ContextUtils.getContext()))) {
                        btnUpdate.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                // Code 1005 is ignored silently; any other code shows a toast with the code
                // appended to the message.
                if (code == QDMobileException.HTTP_ERROR_UNKNOW) {
                    return;
                }
                Toast.makeText(OtherActivity.this, getString(R.string.pa_get_version_failed) + code, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One Intent is reused; each navigation case sets its target class and uses the same
            // slide-in and slide-out animations.
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.btn_info:
                    intent.setClass(OtherActivity.this, OtherInfoActivity.class);
                    startActivity(intent);
                    OtherActivity.this.overridePendingTransition(R.anim.ani_right_in, R.anim.ani_left_out);
                    break;
                case R.id.btn_exchange:
                    intent.setClass(OtherActivity.this, ExchangeActivity.class);
                    startActivity(intent);
                    OtherActivity.this.overridePendingTransition(R.anim.ani_right_in, R.anim.ani_left_out);
                    break;
                case R.id.btn_video:
                    intent.setClass(OtherActivity.this, OtherVideoActivity.class);
                    startActivity(intent);
                    OtherActivity.this.overridePendingTransition(R.anim.ani_right_in, R.anim.ani_left_out);
                    break;
                case R.id.btn_test:
                    intent.setClass(OtherActivity.this, OtherTestActivity.class);
                    startActivity(intent);
                    OtherActivity.this.overridePendingTransition(R.anim.ani_right_in, R.anim.ani_left_out);
                    break;
                case R.id.btn_version:
                case R.id.btn_update:
                    // Both the version row and the update button open the dialog only when a newer
                    // version was found, so tapping the version row does nothing otherwise.
                    if (appInfo != null && btnUpdate.getVisibility() == View.VISIBLE) {
                        // force_upgrade equal to 1 is passed as the forced flag; other values give
                        // an optional update.
                        VersionTool.getInstance().showUpdateDialog(OtherActivity.this, appInfo.description, appInfo.download_url, appInfo.force_upgrade == 1, appInfo.app_version);
                    }
                    break;
                case R.id.btn_quit:
                    TipsDialogUtil.createDialogWithBtn(OtherActivity.this).setContent("是否退出尼可英语?")
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    manager.logout(new BusinessManager.NextCallBack() {
                                        @Override
                                        public <T extends Object> void next(T result) {
                                            HttpResult response = (HttpResult) result;
                                            // The event is posted only on a successful response;
                                            // no error callback is given, so a failed logout
                                            // leaves the screen as it was.
                                            if (response.isSuccess()) {
                                                RxBus.getDefault().post(new UnifiedData("40000", "退出当前账号"));
                                            }
                                        }
                                    }, null);
                                }
                            }).show();
                    break;
            }
        }
    };
}
