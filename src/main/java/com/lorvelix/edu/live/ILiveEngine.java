/*
 * Declares the contract for a live-class engine: startup, login and logout, creating, joining and
 * quitting rooms, attaching the video view, listing group members, and sending text, custom and
 * other messages or invites. Login and quitting report through an ILiveCallBack; most other
 * actions return rx Observables, and incoming events reach registered ILiveListener instances.
 */
package com.lorvelix.edu.live;

import android.content.Context;
import android.view.View;

import com.tencent.ilivesdk.ILiveCallBack;

import java.util.List;

import rx.Observable;

public interface ILiveEngine {

    void doInit(Context context);

    void doLogin(String identify, String userSig, ILiveCallBack loginCallBack);

    Observable<Object> doLogout();

    /**
     * Takes the class id as an int, while doJoinRoom takes it as a String.
     */
    Observable<Object> doCreateRoom(int classId);

    Observable<Object> doJoinRoom(String classId, String className, String roomId, String teacherJid);

    void quitRoom(ILiveCallBack callBack);

    void setVideoView(View view);

    /**
     * Returns the member list of the given group through an Observable rather than a callback.
     */
    Observable<List<String>> getMembers(String groupId);

    void registerLiveListener(ILiveListener videoConnListener);

    void unRegisterLiveListener(ILiveListener videoConnListener);


    /**
     * 以下为发送接收请求事件
     */
    Observable<Object> sendTxtMsg(String txtMsg, int receiver, int msgType);

    Observable<Object> sendCustomMsg(String msg, int receiver, int cmd, int msgType);

    Observable<Object> sendOtherMsg(String msg, int receiver);

    /**
     * Receivers are int ids here, while listener callbacks identify senders and members as
     * Strings.
     */
    Observable<Object> doInvite(int receiver);

    Observable<Object> doCloseInvite(int receiver);

    /**
     * Member callbacks pass the whole members list along with the one user that joined or
     * quit.
     */
    interface ILiveListener {
        void onMemberJoin(String groupId, String opUser, List<String> members);

        void onMemberQuit(String groupId, String opUser, List<String> members);

        // 发起连麦请求
        void onReactiveLiveOpen(List<String> msgContent);

        // 关闭连麦请求
        void onReactiveLiveClose(List<String> msgContent);

        void onReceiveNewTxtMsg(String content, String sender, int msgType);

        void onReceiveNewCustomMsg(String content, int cmd, String sender, int msgType);

        void onReceiveNewOtherMsg(String content, String sender, int msgType);

        void onReceiveInvited();

        void onReceiveInviteClosed();

        void onInviteRejected();

        void onInviteAccessed();

        void hostOnlineStatus(boolean hostOnline);
    }
}
