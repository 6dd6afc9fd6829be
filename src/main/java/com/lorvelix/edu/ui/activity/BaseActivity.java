package com.lorvelix.edu.ui.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.models.UnifiedData;
import com.lorvelix.edu.utils.RxBus;
import com.lorvelix.edu.utils.TipsDialogUtil;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Base of every activity: a TAG, a main-thread handler, subscriptions that end with the activity,
 * and the account events posted on RxBus while it is in front: "40000" (logged out) returns to the
 * login screen, "40397" (logged in on another device) shows the kick-out dialog.
 */
public class BaseActivity extends AppCompatActivity {
    protected String TAG = getClass().getSimpleName();
    protected Handler handler = new Handler(Looper.getMainLooper());
    private CompositeSubscription mSubscriptions = new CompositeSubscription();
    private Subscription mBusSubscription;

    public void addSubscription(Subscription subscription) {
        mSubscriptions.add(subscription);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBusSubscription = RxBus.getDefault().toObserverable(UnifiedData.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<UnifiedData>() {
                    @Override
                    public void call(UnifiedData data) {
                        if ("40000".equals(data.code)) {
                            backToLogin();
                        } else if ("40397".equals(data.code)) {
                            showKickOutDialog(data.message);
                        }
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBusSubscription != null) {
            mBusSubscription.unsubscribe();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSubscriptions.clear();
    }

    /**
     * The account is now used on another device: the saved login is dropped and either button of the
     * dialog returns to the login screen.
     */
    public void showKickOutDialog(String deviceName) {
        DataCenter.getInstance().removeAll();
        View.OnClickListener toLogin = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToLogin();
            }
        };
        TipsDialogUtil.TipsDialog dialog = TipsDialogUtil.createDialogWithBtn(this)
                .setContent(TextUtils.isEmpty(deviceName) ? "你的账号已在其他设备登录，请重新登录"
                        : "你的账号已在" + deviceName + "登录，请重新登录")
                .setOnClickListener(toLogin)
                .setOnCloseClickListener(toLogin);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void backToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
