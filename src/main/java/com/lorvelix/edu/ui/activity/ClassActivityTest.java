/*
 * Test screen for the live engine. In onCreate it requests camera, microphone and storage
 * permissions and only logs each result. It then registers two render views with the room manager,
 * and initializes and logs in the engine singleton with a fixed name and signature. Finally it
 * points every button at one shared click listener. Each button maps to a helper that calls one
 * engine method with fixed user ids and subscribes a SimpleSubscriber to the returned observable.
 */
package com.lorvelix.edu.ui.activity;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lorvelix.edu.R;
import com.lorvelix.edu.live.ILiveEngine;
import com.lorvelix.edu.live.impl.TCLiveEngine;
import com.lorvelix.edu.subscriber.SimpleSubscriber;
import com.lorvelix.log.CommonLogger;
import com.tbruyelle.rxpermissions.Permission;
import com.tencent.ilivesdk.core.ILiveRoomManager;
import com.tencent.ilivesdk.view.ILiveRootView;

import java.util.Random;

import rx.functions.Action1;

/**
 * 用来 测试 腾讯云
 */
public class ClassActivityTest extends PermissionActivity {

    /**
     * Used both as the login identifier and as the label text. It has the same value as the room
     * id passed to doCreateRoom.
     */
    private String NAME = "20001";
    private String SIGN = "YOUR_USER_SIG";

    private Button mBtnCreate;
    private Button mBtnJoin;
    private Button mBtnInvite;
    private Button mBtnInviteClose;
    private Button mBtnSendTxt;
    private TextView mLabel;
    private ILiveRootView mAVView1;
    private ILiveRootView mAVView2;

    private ILiveEngine mLiveEngine;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_test);
        // One singleton instance serves doInit, doLogin and every button helper, so it must be
        // assigned before any of them runs.
        mLiveEngine = TCLiveEngine.getInstance();
        //获取权限
        requestPermissionEach(new Action1<Permission>() {

            @Override
            public void call(Permission permission) {
                // Only logs; the setup below goes ahead whether or not the permission was granted.
                CommonLogger.i(TAG, permission.name + " is granted:" + permission.granted);

            }
        }, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        mBtnCreate = (Button) findViewById(R.id.create);
        mBtnJoin = (Button) findViewById(R.id.join);
        mBtnInvite = (Button) findViewById(R.id.invite);
        mBtnInviteClose = (Button) findViewById(R.id.invite_close);
        mBtnSendTxt  = (Button)findViewById(R.id.send_txt);

        mLabel = (TextView) findViewById(R.id.label);

        mAVView1 = (ILiveRootView) findViewById(R.id.av_view1);
        mAVView2 = (ILiveRootView) findViewById(R.id.av_view2);
        // The array order fixes which view is first (av_view1) and which is second (av_view2) when
        // handed to initRootViewArr.
        ILiveRootView [] views = new ILiveRootView[]{mAVView1,mAVView2};
        ILiveRoomManager.getInstance().initRootViewArr(views);

        mLabel.setText(NAME);

        //注册sdk
        mLiveEngine.doInit(this);
        // The login result is not observed (null callback), and nothing here waits for login
        // before the buttons become clickable.
        mLiveEngine.doLogin(NAME, SIGN, null);

        mBtnCreate.setOnClickListener(mOnClickListener);
        mBtnJoin.setOnClickListener(mOnClickListener);
        mBtnInvite.setOnClickListener(mOnClickListener);
        mBtnInviteClose.setOnClickListener(mOnClickListener);
        mBtnSendTxt.setOnClickListener(mOnClickListener);

        // The listener compares against this field, so the assignment must happen here, before any
        // click can reach doSendOther.
        mBtnSendOther = (Button)findViewById(R.id.send_other);
        mBtnSendOther.setOnClickListener(mOnClickListener);
    }

    /**
     * A field initializer, so the listener already exists when onCreate passes it to
     * setOnClickListener. It dispatches by comparing the clicked view with each stored button.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view.equals(mBtnCreate)) {
                doCreate();
            } else if (view.equals(mBtnJoin)) {
                doJoin();
            } else if (view.equals(mBtnInvite)) {
                doInvite();
            } else if (view.equals(mBtnInviteClose)) {
                doInviteClose();
            }else if(view.equals(mBtnSendTxt)){
                doSendTxt();
            }else if(view.equals(mBtnSendOther)){
                doSendOther();
            }

        }
    };

    private Button mBtnSendOther;

    private void doSendOther() {
        mLiveEngine.sendOtherMsg("Hello world",0).subscribe(new SimpleSubscriber<Object>());
    }

    private void doSendTxt() {
        Random random = new Random();
        // nextInt(2) yields 0 or 1. For r = 1 the message goes with receiver 1 to id 20001; for r
        // = 0 it goes with receiver 0 to id 20002, each with equal chance.
        int r =  random.nextInt(2);
        int receiver = r >= 1?1:0;
        int receiverId = r >= 1?20001:20002;//20001 创建房间的用户
        mLiveEngine.sendTxtMsg("HELLO WORLD",receiverId,receiver).subscribe(new SimpleSubscriber<Object>());
    }

    private void doInviteClose() {
        // Targets the same user id, 20002, that doInvite invites.
        mLiveEngine.doCloseInvite(20002).subscribe(new SimpleSubscriber<Object>());
    }

    private void doInvite() {
        mLiveEngine.doInvite(20002).subscribe(new SimpleSubscriber<Object>());
    }

    private void doCreate() {
        mLiveEngine.doCreateRoom(20001).subscribe(new SimpleSubscriber<Object>());
    }

    private void doJoin() {


    }
}
