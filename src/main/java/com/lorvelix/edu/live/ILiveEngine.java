package com.lorvelix.edu.live;

import android.content.Context;
import android.view.View;

import com.tencent.ilivesdk.ILiveCallBack;

import java.util.List;

import rx.Observable;

/**
 * Engine contract for login, rooms, group messages and invitations; most calls return an RxJava
 * Observable, so nothing runs until a caller subscribes.
 */
public interface ILiveEngine {

    void doInit(Context context);

    /**
     * Login reports its outcome through the callback rather than an Observable, unlike logout.
     */
    void doLogin(String identify, String userSig, ILiveCallBack loginCallBack);

    Observable<Object> doLogout();

    Observable<Object> doCreateRoom(int roomType);

    Observable<Object> doJoinRoom(String identify, String roomId, String groupId, String iPassWord);

    void quitRoom(ILiveCallBack logoutCallBack);

    void setVideoView(View view);

    Observable<List<String>> getMembers(String groupId);

    /**
     * Pair every registration with unRegisterLiveListener on the same instance, or the listener
     * stays referenced after its owner is gone.
     */
    void registerLiveListener(ILiveListener videoConnListener);

    void unRegisterLiveListener(ILiveListener videoConnListener);


    /**
     * 以下为发送接收请求事件
     */
    Observable<Object> sendTxtMsg(String groupId, int optionType, int count);

    Observable<Object> sendCustomMsg(String groupId, int optionType, int optionParam, int count);

    Observable<Object> sendOtherMsg(String groupId, int count);

    Observable<Object> doInvite(int optionType);

    Observable<Object> doCloseInvite(int optionType);

    /**
     * Member callbacks pass the whole members list along with the one identify that joined or
     * quit.
     */
    interface ILiveListener {
        void onMemberJoin(String identify, String groupId, List<String> members);

        void onMemberQuit(String identify, String groupId, List<String> members);

        // 发起连麦请求
        void onReactiveLiveOpen(List<String> msgContent);

        // 关闭连麦请求
        void onReactiveLiveClose(List<String> msgContent);

        void onReceiveNewTxtMsg(String sender, String content, int count);

        void onReceiveNewCustomMsg(String sender, int optionType, String content, int count);

        void onReceiveNewOtherMsg(String sender, String content, int count);

        void onReceiveInvited();

        void onReceiveInviteClosed();

        void onInviteRejected();

        void onInviteAccessed();

        void hostOnlineStatus(boolean hostOnline);
    }
}
