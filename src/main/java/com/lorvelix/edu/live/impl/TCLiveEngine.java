/*
 * Wraps the live-streaming and instant-messaging SDKs behind the ILiveEngine interface as a lazily
 * created process-wide singleton. doInit must run first: it initializes the SDK and installs one
 * message listener that sorts incoming text, custom-command and other messages and fans them out
 * to every registered ILiveListener. Login, room creation and join, sending and member lookups are
 * mostly wrapped in RxJava Observables that call the SDK only when subscribed and pass SDK success
 * to onNext and failure to onError. The shared listener set links these paths: doJoinRoom's
 * member-status callback, the group event listener installed by registerLiveListener and the
 * doInit message listener all read it. doInvite and doCloseInvite send command codes that the
 * receiving engine handles itself, switching its own role instead of notifying listeners.
 */
package com.lorvelix.edu.live.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.live.ILiveEngine;
import com.lorvelix.edu.repository.impl.InteractionVideoImpl;
import com.lorvelix.edu.subscriber.SimpleSubscriber;
import com.lorvelix.edu.subscriber.SubscriberOnNextListener;
import com.lorvelix.edu.utils.GZipUtil;
import com.lorvelix.log.CommonLogger;
import com.lorvelix.utils.ContextUtils;
import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMGroupEventListener;
import com.tencent.TIMGroupManager;
import com.tencent.TIMGroupMemberInfo;
import com.tencent.TIMGroupTipsElem;
import com.tencent.TIMGroupTipsType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessagePriority;
import com.tencent.TIMOfflinePushListener;
import com.tencent.TIMOfflinePushNotification;
import com.tencent.TIMUserProfile;
import com.tencent.TIMValueCallBack;
import com.tencent.av.logger.AVSDKLogger;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveMemStatusLisenter;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.core.ILiveLog;
import com.tencent.ilivesdk.core.ILiveLoginManager;
import com.tencent.ilivesdk.core.ILiveRecordOption;
import com.tencent.ilivesdk.core.ILiveRoomManager;
import com.tencent.ilivesdk.core.ILiveRoomOption;
import com.tencent.ilivesdk.view.AVRootView;
import com.tencent.livesdk.ILVChangeRoleRes;
import com.tencent.livesdk.ILVCustomCmd;
import com.tencent.livesdk.ILVLiveConfig;
import com.tencent.livesdk.ILVLiveManager;
import com.tencent.livesdk.ILVLiveRoomOption;
import com.tencent.livesdk.ILVText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * 腾讯直播引擎
 */

public class TCLiveEngine implements ILiveEngine{

    private static String TAG = "TCLiveEngine";
    /**
     * Volatile is needed for double-checked locking, so a thread that sees a non-null value
     * without taking the lock also sees a fully constructed engine.
     */
    private static volatile TCLiveEngine mInstance;
    /**
     * Receivers for every callback this engine forwards. As a HashSet, registering the same
     * listener twice keeps one entry, so it is notified once per event.
     */
    private Set<ILiveListener> mLiveListeners = new HashSet<>();

    private TCLiveEngine() {
    }

    /**
     * The outer check skips the lock once the instance exists. The inner check stops two threads
     * that both saw null from each creating an engine.
     */
    public static TCLiveEngine getInstance() {
        if (mInstance == null) {
            synchronized (TCLiveEngine.class) {
                if (mInstance == null) {
                    mInstance = new TCLiveEngine();
                }
            }
        }
        return mInstance;
    }


    @Override
    public void doInit(Context context) {
        // Initializes the SDK with fixed numeric arguments before any other SDK call in this
        // method. The following lines turn off log output from the live, AV and IM layers.
        ILiveSDK.getInstance().initSdk(context, 1400061167, 21389);
        ILiveLog.setLogLevel(ILiveLog.TILVBLogLevel.OFF);
        AVSDKLogger.setIsEnablePrintLog(false);
        TIMManager.getInstance().setLogPrintEnable(false);
        // Offline push notifications are only logged here and are not passed to the live
        // listeners.
        TIMManager.getInstance().setOfflinePushListener(new TIMOfflinePushListener() {
            @Override
            public void handleNotification(TIMOfflinePushNotification timOfflinePushNotification) {
                Log.d(TAG, "timOffLine===" + timOfflinePushNotification.getContent());
            }
        });


        //初始化
        ILVLiveConfig liveConfig = new ILVLiveConfig();
        // Registered through ILVLiveManager.init at the end of doInit, so messages reach
        // mLiveListeners only after doInit has run and listeners have been added.
        liveConfig.setLiveMsgListener(new ILVLiveConfig.ILVLiveMsgListener() {
            @Override
            public void onNewTextMsg(ILVText ilvText, String from, TIMUserProfile timUserProfile) {
                CommonLogger.w(TAG, "onNewTextMsg:from " + from +
                        ", type:" + ilvText.getType() + ", content:" + ilvText.getText());

                String content = ilvText.getText();
                // 0: 单聊消息, 1: 群消息
                int type = ilvText.getType().equals(ILVText.ILVTextType.eC2CMsg) ? 0 : 1;
                for (ILiveListener listener : mLiveListeners) {
                    listener.onReceiveNewTxtMsg(content, from, type);
                }
            }

            @Override
            public void onNewCustomMsg(ILVCustomCmd ilvCustomCmd, String from, TIMUserProfile timUserProfile) {

                CommonLogger.i(TAG, "onNewCustomMsg, text:" + ilvCustomCmd.getText() +
                        ", cmd:" + ilvCustomCmd.getCmd());

                // Codes 1795 and 1797 are the codes doInvite and doCloseInvite send. They switch
                // this client's own role and are not forwarded to listeners. An incoming 1795
                // calls upToLiveMember with the camera on, and 1797 drops the client back to the
                // plain guest role.
                switch (ilvCustomCmd.getCmd()) {
                    case 1795:
                        CommonLogger.w(TAG, "recieve invite");
                        upToLiveMember(true);
                        break;
                    case 1797:
                        CommonLogger.w(TAG, "recieve invite close");
                        downToNormal();
                        break;
                    default:
                        // 其他自定义消息内容取自 ILVCustomCmd 的 param 内容来通知,
                        if (ilvCustomCmd.getCmd() >= 2048 && ilvCustomCmd.getCmd() <= 2304) {
                            for (ILiveListener listener : mLiveListeners) {
                                listener.onReceiveNewCustomMsg(ilvCustomCmd.getParam(), ilvCustomCmd.getCmd(), from,
                                        ilvCustomCmd.getType().equals(ILVText.ILVTextType.eC2CMsg) ? 0 : 1);
                            }
                        }
                        break;
                }
            }

            @Override
            public void onNewOtherMsg(TIMMessage timMessage) {
                CommonLogger.w(TAG, "onNewOtherMsg, CustomStr:" + timMessage.getCustomStr() +
                        ", CustomInt:" + timMessage.getCustomInt() + ",sender:" + timMessage.getSender());
                // Only the first element is inspected, and it must be a TIMCustomElem. Its bytes
                // are gzip-decompressed to match sendOtherMsg, which compresses the string before
                // sending. Messages whose first element has another type are logged and ignored.
                if (timMessage != null && timMessage.getElementCount() > 0 && timMessage.getElement(0) instanceof TIMCustomElem) {
                    String content = GZipUtil.uncompressToString(((TIMCustomElem) timMessage.getElement(0)).getData());
                    CommonLogger.w(TAG, "onNewOtherMsg, type:" + timMessage.getConversation().getType() + ",from:" + timMessage.getConversation().getPeer() + ", MSG :" + content);
                    for (ILiveListener listener : mLiveListeners) {
                        // A C2C conversation is reported as 0 and any other conversation type as
                        // 1, the same convention as the text and custom paths. The sender is taken
                        // from the conversation peer.
                        listener.onReceiveNewOtherMsg(content, timMessage.getConversation().getPeer(),
                                timMessage.getConversation().getType() == TIMConversationType.C2C ? 0 : 1);
                    }
                }
            }
        });
        ILVLiveManager.getInstance().init(liveConfig);
    }

    /**
     * Asks the SDK to switch to the "LiveGuest" role. The camera flag is forwarded and the next
     * flag is fixed true. The outcome is only logged, so callers get no success or failure signal.
     */
    public void upToLiveMember(boolean isOpenCamera) {
        ILVLiveManager.getInstance().upToVideoMember("LiveGuest", isOpenCamera, true, new ILiveCallBack<ILVChangeRoleRes>() {
            @Override
            public void onSuccess(ILVChangeRoleRes data) {
                CommonLogger.w(TAG, "upToVideoMember success :" + data.toString());
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                CommonLogger.e(TAG, "upToVideoMember fail!!! errCode:" + errCode + ",errMsg:" + errMsg);
            }
        });
    }

    /**
     * Returns to the "Guest" role, the same role doJoinRoom joins with. It is reached from an
     * incoming 1797 command and from the camera exception handler in doJoinRoom. Its outcome is
     * only logged.
     */
    public void downToNormal() {
        CommonLogger.w(TAG, "recieve invite close");
        ILVLiveManager.getInstance().downToNorMember("Guest", new ILiveCallBack<ILVChangeRoleRes>() {
            @Override
            public void onSuccess(ILVChangeRoleRes data) {
                CommonLogger.w(TAG, "downToVideoMember success :" + data.toString());
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                CommonLogger.e(TAG, "downToVideoMember fail!!! errCode:" + errCode + ",errMsg:" + errMsg);

            }
        });
    }

    @Override
    public void setVideoView(View videoView) {
        // Only an AVRootView can be handed to the SDK. Any other view, or null, is logged and no
        // render view is set.
        if (videoView instanceof AVRootView) {
            ILVLiveManager.getInstance().setAvVideoView((AVRootView) videoView);
        } else {
            CommonLogger.e(TAG, "setVideoView: videoView must be instance of AVROOTVIEW");
        }
    }

    @Override
    public void doLogin(String uid, String sig, ILiveCallBack callBack) {
        // The callback is passed straight through to the SDK, so the caller sees the SDK's own
        // login result.
        ILiveLoginManager.getInstance().iLiveLogin(uid, sig, callBack);
    }

    @Override
    public Observable<Object> doLogout() {
        // The logout request is deferred until subscription, and each new subscription sends a
        // separate logout. On failure the Throwable carries only the SDK errMsg and not the error
        // code.
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                ILiveLoginManager.getInstance().iLiveLogout(new ILiveCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        CommonLogger.i(TAG, "Logout success:" + (data == null ? "" : data.toString()));
                        subscriber.onNext(data);
                    }

                    @Override
                    public void onError(String module, int errCode, String errMsg) {
                        CommonLogger.e(TAG, "Logout fail!!! errCode:" + errCode + ",errMsg:" + errMsg);
                        subscriber.onError(new Throwable(errMsg));
                    }
                });
            }
        });
    }

    @Override
    public Observable<Object> doCreateRoom(final int classId) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                // Creates the room in the "LiveMaster" role. authBits -1L has all 64 bits set. The
                // int classId is used directly as the room number.
                ILVLiveRoomOption roomOption = new ILVLiveRoomOption(null)
                        .controlRole("LiveMaster")
                        .authBits(-1L)
                        .cameraId(0)
                        .videoRecvMode(1);
                ILVLiveManager.getInstance().createRoom(classId, roomOption,
                        new ILiveCallBack() {
                            @Override
                            public void onSuccess(Object data) {
                                CommonLogger.i(TAG, "create room success:" + (data == null ? "" : data.toString()));
                                subscriber.onNext(data);
                            }

                            @Override
                            public void onError(String module, int errCode, String errMsg) {
                                CommonLogger.e(TAG, "create room fail!!! errCode:" + errCode + ",errMsg:" + errMsg);
                                subscriber.onError(new Throwable(errMsg));
                            }
                        });
            }
        });
    }

    @Override
    public Observable<Object> doJoinRoom(final String classId, final String className, final String roomId, final String teacherJid) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                // Joins as "Guest" with camera and mic both off. Media is only enabled later,
                // through upToLiveMember.
                ILVLiveRoomOption liveOption = new ILVLiveRoomOption("")
                        .autoCamera(false)
                        .controlRole("Guest")
                        .authBits(170L)
                        .videoRecvMode(1)
                        .autoMic(false)
                        .exceptionListener(new ILiveRoomOption.onExceptionListener() {
                            @Override
                            public void onException(int exceptionId, int errCode, String errMsg) {
                                Log.d(TAG, "ILiveRoomOption.onExceptionListener====errMsg:" + errMsg + " errCode:" + errCode + " exceptionId:" + exceptionId);
                                // For exceptionId 3 a long toast asks the user to check camera
                                // permission, and downToNormal drops the client back to the guest
                                // role so it is not left half-promoted.
                                if (exceptionId == 3) {
                                    Toast.makeText(ContextUtils.getContext(),"摄像头打开失败，无法与老师连麦,请检查摄像头权限", Toast.LENGTH_LONG).show();
                                    downToNormal();
                                }
                            }
                        })
                        .setRoomMemberStatusLisenter(new ILiveMemStatusLisenter() {
                            @Override
                            public boolean onEndpointsUpdateInfo(int eventid, String[] updateList) {
                                CommonLogger.e(TAG, "onEndpointsUpdateInfo:" + eventid);
                                // The recording starts only when the local user's jid is in the
                                // update. Example: roomId "1001", className "Math" and nickName
                                // "Nick" give the recording file name "1001_Math_Nick".
                                if (eventid == 3) {
                                    List<String> members = handleMemberArr(updateList);
                                    if (members.contains(DataCenter.getInstance().userInfo.jid)) {

                                        ILiveRecordOption option = new ILiveRecordOption();
                                        option.fileName(roomId + "_" + className + "_" + DataCenter.getInstance().userInfo.nickName);
                                        //上传视频文件的classId, 其他参数见ILiveRecordOption类
                                        option.classId(0);
                                        ILiveRoomManager.getInstance().startRecordVideo(option, null);
                                    }
                                } else if (eventid == 5) {
                                    List<String> members = handleMemberArr(updateList);
                                    if (members != null && members.contains(teacherJid)) {
                                        for (ILiveListener listener : mLiveListeners) {
                                            listener.hostOnlineStatus(true);
                                        }
                                        // Removing the teacher here keeps the host out of the
                                        // member list that onReactiveLiveOpen receives.
                                        members.remove(teacherJid);
                                    }

                                    if (members != null && members.size() > 0) {
                                        for (ILiveListener listener : mLiveListeners) {
                                            listener.onReactiveLiveOpen(members);
                                        }
                                    }

                                } else if (eventid == 4) {
                                    List<String> members = handleMemberArr(updateList);
                                    if (members.contains(DataCenter.getInstance().userInfo.jid)) {
                                        ILiveRoomManager.getInstance().stopRecordVideo(new ILiveCallBack<List<String>>() {
                                            @Override
                                            public void onSuccess(List<String> data) {
                                                if (data != null && data.size() > 0) {
                                                    Log.d("interaction", data.get(0) + "=====");
                                                    new InteractionVideoImpl().postInteractionVideo(new SimpleSubscriber<>(new SubscriberOnNextListener<Object>() {
                                                        @Override
                                                        public void onNext(Object o) {
                                                            Log.d("interaction", "录制自己的视频成功");
                                                        }

                                                        @Override
                                                        public void onError(int errCode, String msg) {
                                                        }
                                                    }), roomId, classId, DataCenter.getInstance().userInfo.jid, teacherJid, data.get(0));
                                                }
                                            }

                                            @Override
                                            public void onError(String module, int errCode, String errMsg) {
                                            }
                                        });
                                    }
                                } else if (eventid == 6) {
                                    List<String> members = handleMemberArr(updateList);
                                    if (members != null && members.contains(teacherJid)) {
                                        for (ILiveListener listener : mLiveListeners) {
                                            listener.hostOnlineStatus(false);
                                        }
                                        members.remove(teacherJid);
                                    }
                                    if (members != null && members.size() > 0) {
                                        for (ILiveListener listener : mLiveListeners) {
                                            listener.onReactiveLiveClose(members);
                                        }
                                    }
                                }
                                return false;
                            }
                        });
                // roomId must be a decimal int string, because Integer.parseInt throws
                // NumberFormatException for anything else.
                ILVLiveManager.getInstance().joinRoom(Integer.parseInt(roomId),
                        liveOption, new ILiveCallBack() {
                            @Override
                            public void onSuccess(Object data) {
                                subscriber.onNext(data);
                            }

                            @Override
                            public void onError(String module, int errCode, String errMsg) {
                                // Unlike the other wrappers, the error Throwable carries the
                                // module name rather than errMsg.
                                subscriber.onError(new Throwable(String.valueOf(module)));
                            }
                        });
            }
        });
    }

    /**
     * Copies the array into a mutable ArrayList so callers can remove the teacher entry. A null
     * array returns null, and an empty array returns an empty list.
     */
    private List<String> handleMemberArr(String[] array) {
        if (array == null) return null;
        List<String> members = new ArrayList<>();
        for (String member : array) {
            members.add(member);
        }
        return members;
    }

    @Override
    public void quitRoom(ILiveCallBack callBack) {
        // The local video pre-process callback is cleared before leaving. The null check skips
        // this when the SDK has no video controller.
        if (ILiveSDK.getInstance().getAvVideoCtrl() != null)
            ILiveSDK.getInstance().getAvVideoCtrl().setLocalVideoPreProcessCallback(null);
        ILVLiveManager.getInstance().quitRoom(callBack);
    }


    /**
     * "begin send" is logged when the Observable is built, before any subscription. The receiver
     * int becomes the destination id as a decimal string, for example 42 becomes "42". msg becomes
     * the param that onNewCustomMsg reads with getParam on the other side.
     */
    private Observable<Object> sendCustomCmd(final int receiver, final ILVText.ILVTextType type, final int cmd, final String msg) {
        CommonLogger.e(TAG, "begin send==========");
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                ILVCustomCmd customCmd = new ILVCustomCmd();
                customCmd.setCmd(cmd);
                customCmd.setType(type);
                customCmd.setPriority(TIMMessagePriority.High);
                customCmd.setDestId(receiver + "");
                customCmd.setParam(msg);
                ILVLiveManager.getInstance().sendCustomCmd(customCmd, new ILiveCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        CommonLogger.i(TAG, "send customCmd" + cmd + "room success:" + (data == null ? "" : data.toString()));

                        subscriber.onNext(data);
                    }

                    @Override
                    public void onError(String module, int errCode, String errMsg) {
                        CommonLogger.e(TAG, "send customCmd" + cmd + "fail!!! errCode:" + errCode + ",errMsg:" + errMsg);
                        subscriber.onError(new Throwable(errMsg));

                    }
                });
            }
        });
    }

    @Override
    public Observable<Object> sendOtherMsg(final String msg, int receiver) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                TIMCustomElem customElem = new TIMCustomElem();
                // The string is gzip-compressed into one custom element. The receiving
                // onNewOtherMsg reads only element 0 and decompresses it.
                customElem.setData(GZipUtil.compress(msg));
                TIMMessage message = new TIMMessage();
                message.addElement(customElem);
                ILVLiveManager.getInstance().sendOtherMessage(null, message, new ILiveCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        CommonLogger.i(TAG, "send otherMsg :" + msg + "success:" + (data == null ? "" : data.toString()));

                        subscriber.onNext(data);
                    }

                    @Override
                    public void onError(String module, int errCode, String errMsg) {
                        CommonLogger.e(TAG, "send otherCmd" + msg + "fail!!! errCode:" + errCode + ",errMsg:" + errMsg);
                        subscriber.onError(new Throwable(errMsg));
                    }
                });

            }
        });
    }

    @Override
    public Observable<List<String>> getMembers(final String classId) {
        // Requests the members of the group whose id is classId. The map step then turns the SDK
        // list into plain user ids.
        return Observable.create(new Observable.OnSubscribe<List<TIMGroupMemberInfo>>() {
            @Override
            public void call(final Subscriber<? super List<TIMGroupMemberInfo>> subscriber) {
                TIMGroupManager.getInstance().getGroupMembers(classId, new TIMValueCallBack<List<TIMGroupMemberInfo>>() {
                    @Override
                    public void onError(int errCode, String errMsg) {
                        CommonLogger.e(TAG, "get Members fail!!! errCode:" + errCode + ",errMsg:" + errMsg);
                        subscriber.onError(new Throwable(errMsg));
                    }

                    @Override
                    public void onSuccess(List<TIMGroupMemberInfo> timGroupMemberInfos) {
                        CommonLogger.i(TAG, "get Members success");
                        subscriber.onNext(timGroupMemberInfos);
                    }
                });
            }
        }).map(new Func1<List<TIMGroupMemberInfo>, List<String>>() {
            @Override
            public List<String> call(List<TIMGroupMemberInfo> timGroupMemberInfos) {
                List<String> members = new ArrayList<>();
                for (TIMGroupMemberInfo info : timGroupMemberInfos) {
                    // Drops null entries, empty user ids and the entry equal to classId itself.
                    // Example: users ["c1","u1",""] with classId "c1" give ["u1"].
                    if (info != null && !TextUtils.isEmpty(info.getUser()) && !info.getUser().equals(classId)) {
                        members.add(info.getUser());
                    }
                }
                return members;
            }
        });
    }

    @Override
    public Observable<Object> doInvite(int receiver) {
        // Sends 1795 as a one-to-one command with an empty param. The receiving engine's
        // onNewCustomMsg handles it by calling upToLiveMember(true).
        return sendCustomCmd(receiver, ILVText.ILVTextType.eC2CMsg, 1795, "");
    }

    @Override
    public Observable<Object> doCloseInvite(int receiver) {
        // Sends 1797, which makes the receiving engine call downToNormal.
        return sendCustomCmd(receiver, ILVText.ILVTextType.eC2CMsg, 1797, "");
    }

    @Override
    public void registerLiveListener(ILiveListener listener) {
        // After adding the listener, a new group event listener is installed on every call and
        // replaces the previous one. Because it iterates the whole set, each registered listener
        // gets Join and Quit tips, and other tip types are ignored.
        mLiveListeners.add(listener);
        TIMManager.getInstance().setGroupEventListener(new TIMGroupEventListener() {
            @Override
            public void onGroupTipsEvent(TIMGroupTipsElem timGroupTipsElem) {
                TIMGroupTipsType type = timGroupTipsElem.getTipsType();
                CommonLogger.w(TAG, "onGroupTipsEvent, type:" + type + ",userList.size" + timGroupTipsElem.getUserList().size());
                if (type.equals(TIMGroupTipsType.Join)) {
                    if (mLiveListeners != null) {
                        for (ILiveListener listener : mLiveListeners) {
                            listener.onMemberJoin(timGroupTipsElem.getGroupId(), timGroupTipsElem.getOpUser(), timGroupTipsElem.getUserList());
                        }
                    }
                } else if (type.equals(TIMGroupTipsType.Quit)) {
                    if (mLiveListeners != null) {
                        for (ILiveListener listener : mLiveListeners) {
                            listener.onMemberQuit(timGroupTipsElem.getGroupId(), timGroupTipsElem.getOpUser(), timGroupTipsElem.getUserList());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void unRegisterLiveListener(ILiveListener listener) {
        // When the last listener is removed, the group event listener is also cleared. A later
        // registerLiveListener call installs it again.
        mLiveListeners.remove(listener);
        if (mLiveListeners.isEmpty())
            TIMManager.getInstance().setGroupEventListener(null);
    }

    @Override
    public Observable<Object> sendTxtMsg(final String txtMsg, final int receiver, final int msgType) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                // msgType 0 sends one-to-one, and any other value sends to a group. The receiver
                // int becomes the target id string, for example 42 becomes "42".
                ILVText text = new ILVText(msgType == 0 ? ILVText.ILVTextType.eC2CMsg : ILVText.ILVTextType.eGroupMsg,
                        String.valueOf(receiver), txtMsg);
                ILVLiveManager.getInstance().sendText(text, new ILiveCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        CommonLogger.i(TAG, "send txtMsg: \"" + txtMsg + "\" success:" + (data == null ? "" : data.toString()));
                        subscriber.onNext(data);
                    }

                    @Override
                    public void onError(String module, int errCode, String errMsg) {
                        CommonLogger.e(TAG, "send txtMsg: \"" + txtMsg + "\" fail!!! errCode:" + errCode + ",errMsg:" + errMsg);
                        subscriber.onError(new Throwable(errMsg));
                    }
                });
            }
        });
    }


    @Override
    public Observable<Object> sendCustomMsg(String msg, int receiver, int cmd, int msgType) {
        // Uses the same msgType mapping as sendTxtMsg and forwards cmd unchanged. The receiving
        // engine passes it to listeners only if cmd is between 2048 and 2304 inclusive.
        return sendCustomCmd(receiver, msgType == 0 ? ILVText.ILVTextType.eC2CMsg : ILVText.ILVTextType.eGroupMsg, cmd, msg);
    }
}
