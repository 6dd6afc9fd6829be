/*
 * Server side of the stand-in for Tencent's iLive / livesdk / AV SDK and its old IM (com.tencent.*)
 * (local, in-process). It keeps the rooms and their IM groups (group id = room id), the members
 * with their camera/mic state, relays and logs every message, keeps the cloud recordings and the
 * IM connection. The SDK stand-in classes are its one local client (this app's user); tests play
 * the other members (e.g. the teacher) through the calls in the first section: join/quit, sendCustomCmd/sendText/sendOther, invite/closeInvite, received/sentBy,
 * members/hasCamera/hasMic, recordings, isAudioPaused, forceOffline, dropConnection/
 * restoreConnection, offlinePush and reset. Whatever reaches the app arrives asynchronously on
 * the main looper, like the real SDK's callbacks.
 */
package com.tencent.ilivesdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.TIMConnListener;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMGroupEventListener;
import com.tencent.TIMGroupMemberInfo;
import com.tencent.TIMGroupTipsElem;
import com.tencent.TIMGroupTipsType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMOfflinePushListener;
import com.tencent.TIMOfflinePushNotification;
import com.tencent.TIMUserProfile;
import com.tencent.TIMValueCallBack;
import com.tencent.av.logger.AVSDKLogger;
import com.tencent.av.sdk.AVQualityStats;
import com.tencent.ilivesdk.core.ILiveLog;
import com.tencent.ilivesdk.core.ILiveLoginManager;
import com.tencent.ilivesdk.core.ILiveRecordOption;
import com.tencent.ilivesdk.core.ILiveRoomOption;
import com.tencent.ilivesdk.tools.speedtest.ILiveSpeedTestManager;
import com.tencent.ilivesdk.view.AVRootView;
import com.tencent.ilivesdk.view.ILiveRootView;
import com.tencent.livesdk.ILVChangeRoleRes;
import com.tencent.livesdk.ILVCustomCmd;
import com.tencent.livesdk.ILVLiveConfig;
import com.tencent.livesdk.ILVLiveRoomOption;
import com.tencent.livesdk.ILVText;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ILiveStubServer {

    private static final String TAG = "ILiveStubServer";

    // endpoint events of ILiveMemStatusLisenter
    private static final int MEMBER_IN = 1, MEMBER_OUT = 2, HAS_CAMERA = 3, NO_CAMERA = 4, HAS_AUDIO = 5, NO_AUDIO = 6;
    // livesdk's invite commands
    private static final int CMD_INVITE = 1795, CMD_INVITE_CLOSE = 1797;
    // ILiveRoomOption.onExceptionListener id for a camera that could not be opened
    private static final int EXCEPTION_CAMERA = 3;

    /**
     * One relayed message: a custom command ("cmd"), a text ("text") or another message ("other").
     */
    public static final class Msg {
        public final String kind;
        public final String from;
        public final String destId;     // group (room) id, or the member's jid for C2C
        public final boolean group;
        public final int cmd;
        public final String text;       // the command's param, or the text
        public final byte[] data;       // the other message's custom element
        public final Set<String> reached;

        Msg(String kind, String from, String destId, boolean group, int cmd, String text, byte[] data, Set<String> reached) {
            this.kind = kind;
            this.from = from;
            this.destId = destId;
            this.group = group;
            this.cmd = cmd;
            this.text = text;
            this.data = data;
            this.reached = reached;
        }

        int size() {
            if (data != null) return data.length;
            return (text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length) + ("cmd".equals(kind) ? 4 : 0);
        }

        @Override
        public String toString() {
            return kind + (group ? " group " : " c2c ") + from + "->" + destId + (cmd != 0 ? " cmd " + cmd : "")
                    + (text != null ? " " + text : "") + (data != null ? " " + data.length + " bytes" : "");
        }
    }

    /**
     * A cloud recording of the local user's stream; fileId is set when it stops.
     */
    public static final class Recording {
        public final String jid;
        public final String roomId;
        public final String fileName;
        public final int classId;
        public final long startMillis;
        public long stopMillis;
        public String fileId;

        Recording(String jid, String roomId, String fileName, int classId) {
            this.jid = jid;
            this.roomId = roomId;
            this.fileName = fileName;
            this.classId = classId;
            this.startMillis = System.currentTimeMillis();
        }
    }

    private static final class Member {
        boolean camera;
        boolean mic;
    }

    private static final Map<String, Map<String, Member>> rooms = new HashMap<>();
    private static final List<Msg> messages = new ArrayList<>();
    private static final List<Recording> recordings = new ArrayList<>();
    private static boolean connected = true;
    private static int nextFileId = 1;

    // the local client
    private static Context context;
    private static String localJid;
    private static String localRoom;
    private static ILVLiveRoomOption localOption;
    private static Recording recording;
    private static boolean audioPaused;
    private static volatile ILVLiveConfig.ILVLiveMsgListener msgListener;
    private static volatile ILiveLoginManager.TILVBStatusListener statusListener;
    private static volatile TIMConnListener connListener;
    private static volatile TIMGroupEventListener groupListener;
    private static volatile TIMOfflinePushListener pushListener;

    // its views (main thread only)
    private static ILiveRootView[] rootViews = new ILiveRootView[0];
    private static AVRootView avRootView;
    private static boolean renderPaused;

    // its traffic, for AVQualityStats
    private static long bytesSent, bytesRecv, sent, sendFailed, recv, missed, rttSum, rttCount, lastRtt;
    private static long sampleNanos = System.nanoTime(), sampleBytesSent, sampleBytesRecv, sampleSent;
    private static long[] sampleCpu;

    private ILiveStubServer() {
    }

    // ---- server side: called by tests and the README's start ----

    /**
     * Puts jid (any member but the local user, e.g. the teacher) in room roomId, creating the room,
     * with its camera and mic on or off; for a member already in, it only switches camera and mic.
     */
    public static synchronized void join(String jid, int roomId, boolean camera, boolean mic) {
        if (jid.equals(localJid)) throw new IllegalArgumentException("the local user joins through the SDK");
        String room = String.valueOf(roomId);
        Map<String, Member> members = rooms.get(room);
        if (members == null) {
            members = new LinkedHashMap<>();
            rooms.put(room, members);
        }
        if (!members.containsKey(jid)) {
            members.put(jid, new Member());
            log(roomLog(), jid + " joins room " + room);
            tips(room, TIMGroupTipsType.Join, jid);
            endpoint(room, MEMBER_IN, jid);
        }
        av(room, jid, camera, mic);
    }

    public static synchronized void quit(String jid, int roomId) {
        leave(String.valueOf(roomId), jid);
    }

    /**
     * Relays a custom command from jid "from" to the group destId (a room id) or, when group is
     * false, to the member destId, as the IM server delivers it.
     */
    public static synchronized void sendCustomCmd(String from, String destId, boolean group, int cmd, String param) {
        relay("cmd", from, destId, group, cmd, param, null);
    }

    public static synchronized void sendText(String from, String destId, boolean group, String text) {
        relay("text", from, destId, group, 0, text, null);
    }

    /**
     * Another message: data is the payload of its custom element.
     */
    public static synchronized void sendOther(String from, String destId, boolean group, byte[] data) {
        relay("other", from, destId, group, 0, null, data);
    }

    /**
     * Invites member "to" up to video, or closes the invitation, as the teacher's app does.
     */
    public static void invite(String from, String to) {
        sendCustomCmd(from, to, false, CMD_INVITE, "");
    }

    public static void closeInvite(String from, String to) {
        sendCustomCmd(from, to, false, CMD_INVITE_CLOSE, "");
    }

    /**
     * Messages relayed to jid, oldest first.
     */
    public static synchronized List<Msg> received(String jid) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages) {
            if (m.reached.contains(jid)) list.add(m);
        }
        return list;
    }

    public static synchronized List<Msg> sentBy(String jid) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages) {
            if (m.from.equals(jid)) list.add(m);
        }
        return list;
    }

    public static synchronized List<String> members(int roomId) {
        Map<String, Member> members = rooms.get(String.valueOf(roomId));
        return members == null ? new ArrayList<String>() : new ArrayList<>(members.keySet());
    }

    public static synchronized boolean hasCamera(int roomId, String jid) {
        Member m = member(String.valueOf(roomId), jid);
        return m != null && m.camera;
    }

    public static synchronized boolean hasMic(int roomId, String jid) {
        Member m = member(String.valueOf(roomId), jid);
        return m != null && m.mic;
    }

    public static synchronized List<Recording> recordings() {
        return new ArrayList<>(recordings);
    }

    /**
     * Whether the local client has paused its audio (AVAudioCtrl.pauseAudio).
     */
    public static synchronized boolean isAudioPaused() {
        return audioPaused;
    }

    /**
     * Takes jid out of every room; for the local user it also ends the login and calls the user
     * status listener's onForceOffline(code, message) (8050 kicked, 8051 signature expired).
     */
    public static synchronized void forceOffline(String jid, final int code, final String message) {
        for (String room : new ArrayList<>(rooms.keySet())) {
            leave(room, jid);
        }
        if (jid.equals(localJid)) {
            localJid = null;
            post(new Runnable() {
                @Override
                public void run() {
                    ILiveLoginManager.TILVBStatusListener l = statusListener;
                    if (l != null) l.onForceOffline(code, message);
                }
            });
        }
    }

    public static synchronized void dropConnection(final int code, final String desc) {
        if (!connected) return;
        connected = false;
        post(new Runnable() {
            @Override
            public void run() {
                TIMConnListener l = connListener;
                if (l != null) l.onDisconnected(code, desc);
            }
        });
    }

    public static synchronized void restoreConnection() {
        if (connected) return;
        connected = true;
        post(new Runnable() {
            @Override
            public void run() {
                TIMConnListener l = connListener;
                if (l != null) l.onConnected();
            }
        });
    }

    public static void offlinePush(String content) {
        final TIMOfflinePushNotification notification = new TIMOfflinePushNotification(content);
        post(new Runnable() {
            @Override
            public void run() {
                TIMOfflinePushListener l = pushListener;
                if (l != null) l.handleNotification(notification);
            }
        });
    }

    /**
     * Forgets all rooms, messages, recordings, the local login, the screens' listeners and views;
     * keeps what the app's SDK init set (context, message and offline-push listeners), so it can
     * run after the Application started.
     */
    public static synchronized void reset() {
        rooms.clear();
        messages.clear();
        recordings.clear();
        connected = true;
        nextFileId = 1;
        localJid = null;
        localRoom = null;
        localOption = null;
        recording = null;
        audioPaused = false;
        statusListener = null;
        connListener = null;
        groupListener = null;
        rootViews = new ILiveRootView[0];
        avRootView = null;
        renderPaused = false;
        bytesSent = bytesRecv = sent = sendFailed = recv = missed = rttSum = rttCount = lastRtt = 0;
        sampleBytesSent = sampleBytesRecv = sampleSent = 0;
        sampleNanos = System.nanoTime();
        sampleCpu = null;
        ILiveSpeedTestManager.getInstance().stopSpeedTest();
    }

    // ---- the local client: called by the SDK stand-in classes ----

    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static void setMsgListener(ILVLiveConfig.ILVLiveMsgListener l) {
        msgListener = l;
    }

    public static void setStatusListener(ILiveLoginManager.TILVBStatusListener l) {
        statusListener = l;
    }

    public static void setConnListener(TIMConnListener l) {
        connListener = l;
    }

    public static void setGroupListener(TIMGroupEventListener l) {
        groupListener = l;
    }

    public static void setPushListener(TIMOfflinePushListener l) {
        pushListener = l;
    }

    public static synchronized void login(String jid, String sig, ILiveCallBack cb) {
        if (TextUtils.isEmpty(jid) || TextUtils.isEmpty(sig)) {
            fail(cb, "IMSDK", 70013, "identifier or userSig is empty");
            return;
        }
        if (!connected) {
            fail(cb, "IMSDK", 6200, "network disconnected");
            return;
        }
        if (localJid != null && !localJid.equals(jid) && localRoom != null) leave(localRoom, localJid);
        localJid = jid;
        log(roomLog(), "login " + jid);
        ok(cb, null);
    }

    public static synchronized void logout(ILiveCallBack cb) {
        if (localJid == null) {
            fail(cb, "IMSDK", 6014, "not logged in");
            return;
        }
        if (localRoom != null) leave(localRoom, localJid);
        log(roomLog(), "logout " + localJid);
        localJid = null;
        ok(cb, null);
    }

    public static synchronized boolean isLogin() {
        return localJid != null;
    }

    public static synchronized boolean inRoom() {
        return localRoom != null;
    }

    /**
     * createRoom (create) or joinRoom for the local user; a room to join must exist already.
     */
    public static synchronized void enterRoom(int roomId, ILVLiveRoomOption option, boolean create, ILiveCallBack cb) {
        String room = String.valueOf(roomId);
        if (localJid == null) {
            fail(cb, "AVSDK", 6014, "not logged in");
            return;
        }
        if (!connected) {
            fail(cb, "IMSDK", 6200, "network disconnected");
            return;
        }
        if (localRoom != null) {
            fail(cb, "ILiveSDK", 8001, "already in room " + localRoom);
            return;
        }
        Map<String, Member> members = rooms.get(room);
        if (create == (members != null)) {
            fail(cb, "AVSDK", create ? 1002 : 1201, create ? "room already exists" : "room does not exist");
            return;
        }
        if (members == null) {
            members = new LinkedHashMap<>();
            rooms.put(room, members);
        }
        members.put(localJid, new Member());
        localRoom = room;
        localOption = option;
        log(roomLog(), localJid + " enters room " + room + " " + option);
        ok(cb, null);
        tips(room, TIMGroupTipsType.Join, localJid);
        endpoint(room, MEMBER_IN, localJid);
        for (Map.Entry<String, Member> e : members.entrySet()) {
            if (e.getKey().equals(localJid)) continue;
            if (e.getValue().mic) endpoint(room, HAS_AUDIO, e.getKey());
            if (e.getValue().camera) endpoint(room, HAS_CAMERA, e.getKey());
        }
        localAv(option.isAutoCamera(), option.isAutoMic());
    }

    public static synchronized void quitRoom(ILiveCallBack cb) {
        if (localRoom == null) {
            fail(cb, "ILiveSDK", 8005, "not in a room");
            return;
        }
        ok(cb, null);
        leave(localRoom, localJid);
    }

    /**
     * upToVideoMember / downToNorMember: the local user's role, camera and mic.
     */
    public static synchronized void changeRole(String role, boolean camera, boolean mic, ILiveCallBack cb) {
        if (localRoom == null) {
            fail(cb, "ILiveSDK", 8005, "not in a room");
            return;
        }
        ok(cb, new ILVChangeRoleRes(role, camera && cameraAllowed(), mic));
        localAv(camera, mic);
    }

    /**
     * Sends a message of the local user; a group message with destId null goes to its room.
     */
    public static synchronized void send(String kind, String destId, boolean group, int cmd, String text, byte[] data, final ILiveCallBack cb) {
        if (group && destId == null) destId = localRoom;
        if (localJid == null) {
            sendFailed++;
            fail(cb, "IMSDK", 6014, "not logged in");
            return;
        }
        if (!connected) {
            sendFailed++;
            fail(cb, "IMSDK", 6200, "network disconnected");
            return;
        }
        if (group && (destId == null || !destId.equals(localRoom))) {
            sendFailed++;
            fail(cb, "IMSDK", 10007, "not a member of group " + destId);
            return;
        }
        Msg m = relay(kind, localJid, destId, group, cmd, text, data);
        sent++;
        bytesSent += m.size();
        final long start = System.nanoTime();
        post(new Runnable() {
            @Override
            public void run() {
                acked(start);
                if (cb != null) cb.onSuccess(null);
            }
        });
    }

    public static synchronized void groupMembers(String groupId, final TIMValueCallBack<List<TIMGroupMemberInfo>> cb) {
        final Map<String, Member> members = rooms.get(groupId);
        final int code;
        final String error;
        final List<TIMGroupMemberInfo> list = new ArrayList<>();
        if (localJid == null) {
            code = 6014;
            error = "not logged in";
        } else if (!connected) {
            code = 6200;
            error = "network disconnected";
        } else if (members == null || !members.containsKey(localJid)) {
            code = 10007;
            error = "not a member of group " + groupId;
        } else {
            code = 0;
            error = null;
            for (String jid : members.keySet()) {
                list.add(new TIMGroupMemberInfo(jid));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (error != null) cb.onError(code, error);
                else cb.onSuccess(list);
            }
        });
    }

    public static synchronized void startRecord(ILiveRecordOption option, ILiveCallBack cb) {
        if (localRoom == null) {
            fail(cb, "ILiveSDK", 8005, "not in a room");
        } else if (recording != null) {
            fail(cb, "ILiveSDK", 8006, "already recording");
        } else {
            recording = new Recording(localJid, localRoom, option.getFileName(), option.getClassId());
            recordings.add(recording);
            ok(cb, null);
        }
    }

    /**
     * Stops the recording; the callback gets the list with its file id.
     */
    public static synchronized void stopRecord(ILiveCallBack cb) {
        if (recording == null) {
            fail(cb, "ILiveSDK", 8007, "not recording");
            return;
        }
        List<String> ids = new ArrayList<>();
        ids.add(finishRecording());
        ok(cb, ids);
    }

    public static synchronized void setAudioPaused(boolean paused) {
        audioPaused = paused;
    }

    /**
     * Whether jid sends camera video in the local user's room.
     */
    public static synchronized boolean cameraOn(String jid) {
        Member m = localRoom == null ? null : member(localRoom, jid);
        return m != null && m.camera;
    }

    public static void setRootViews(ILiveRootView[] views) {
        rootViews = views.clone();
    }

    public static void setAvRootView(AVRootView view) {
        avRootView = view;
        if (view != null) view.showVideo(anyCamera());
    }

    public static void pauseRender(boolean paused) {
        renderPaused = paused;
        for (ILiveRootView v : rootViews) {
            v.showVideo(v.isShowingVideo());
        }
        if (avRootView != null) avRootView.showVideo(avRootView.isShowingVideo());
    }

    public static boolean isRenderPaused() {
        return renderPaused;
    }

    /**
     * ILiveRoomManager.onDestory: leaves the room without callbacks and drops the views.
     */
    public static synchronized void destroyRoom() {
        if (localRoom != null) leave(localRoom, localJid);
        rootViews = new ILiveRootView[0];
        avRootView = null;
        renderPaused = false;
    }

    /**
     * Figures of the local client since the last sample: its message traffic, the time from a
     * send to its acknowledgement, send failures and messages missed while disconnected (rates in
     * hundredths of a percent), and the CPU use of this process and of the machine.
     */
    public static synchronized AVQualityStats qualityStats() {
        long now = System.nanoTime();
        long ms = Math.max(1, (now - sampleNanos) / 1000000);
        AVQualityStats s = new AVQualityStats();
        // Only relayed message bytes are counted here, with no audio or video traffic, whereas the
        // real AV SDK's send and receive rates cover the media stream. Bits per millisecond equal
        // kbit/s; for example, 5000 bytes over 1000 ms gives 40.
        s.dwKbpsSend = (int) ((bytesSent - sampleBytesSent) * 8 / ms);
        s.dwKbpsRecv = (int) ((bytesRecv - sampleBytesRecv) * 8 / ms);
        s.dwPktpsSend = (int) ((sent - sampleSent) * 1000 / ms);
        if (rttCount > 0) lastRtt = rttSum / rttCount;
        s.dwRTT = (int) lastRtt;
        s.wLossRateSend = rate(sendFailed, sent + sendFailed);
        s.wLossRateRecv = rate(missed, recv + missed);
        long[] cpu = cpuTicks();
        if (cpu != null && sampleCpu != null && cpu[1] > sampleCpu[1]) {
            long total = cpu[1] - sampleCpu[1];
            s.wExeCpuRate = (int) ((cpu[0] - sampleCpu[0]) * 10000 / total);
            s.wSysCpuRate = (int) ((total - (cpu[2] - sampleCpu[2])) * 10000 / total);
        }
        // These fixed strings replace what the real SDK reports: its own version and the addresses
        // the client actually uses. Port is never set, so it stays 0.
        s.sdkVersion = "stand-in";
        s.clientIp = "127.0.0.1";
        s.interfaceIp = "127.0.0.1";
        sampleCpu = cpu;
        sampleNanos = now;
        sampleBytesSent = bytesSent;
        sampleBytesRecv = bytesRecv;
        sampleSent = sent;
        rttSum = rttCount = 0;
        return s;
    }

    // ---- internals ----

    private static Member member(String room, String jid) {
        Map<String, Member> members = rooms.get(room);
        return members == null ? null : members.get(jid);
    }

    private static void leave(String room, String jid) {
        Map<String, Member> members = rooms.get(room);
        if (members == null || !members.containsKey(jid)) return;
        if (jid.equals(localJid) && room.equals(localRoom)) {
            finishRecording();
            for (Map.Entry<String, Member> e : members.entrySet()) {
                if (e.getValue().camera) postVideo(e.getKey(), false);
            }
            localRoom = null;
            localOption = null;
        } else {
            av(room, jid, false, false);
            endpoint(room, MEMBER_OUT, jid);
        }
        members.remove(jid);
        log(roomLog(), jid + " leaves room " + room);
        tips(room, TIMGroupTipsType.Quit, jid);
        if (members.isEmpty()) rooms.remove(room);
    }

    private static void av(String room, String jid, boolean camera, boolean mic) {
        Member m = member(room, jid);
        if (m.camera && !camera) {
            m.camera = false;
            endpoint(room, NO_CAMERA, jid);
        }
        if (m.mic != mic) {
            m.mic = mic;
            endpoint(room, mic ? HAS_AUDIO : NO_AUDIO, jid);
        }
        if (!m.camera && camera) {
            m.camera = true;
            endpoint(room, HAS_CAMERA, jid);
        }
    }

    private static void localAv(boolean camera, boolean mic) {
        boolean allowed = cameraAllowed();
        av(localRoom, localJid, camera && allowed, mic);
        final ILiveRoomOption.onExceptionListener l = localOption.getExceptionListener();
        if (camera && !allowed && l != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    l.onException(EXCEPTION_CAMERA, 1, "camera permission denied");
                }
            });
        }
    }

    private static boolean cameraAllowed() {
        return context == null || context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private static void endpoint(String room, final int event, final String jid) {
        if (!room.equals(localRoom)) return;
        final ILiveMemStatusLisenter l = localOption.getMemberStatusListener();
        log(AVSDKLogger.isEnablePrintLog(), "endpoint event " + event + " " + jid);
        post(new Runnable() {
            @Override
            public void run() {
                if (l != null) l.onEndpointsUpdateInfo(event, new String[]{jid});
                if (event == HAS_CAMERA || event == NO_CAMERA) videoChanged(jid, event == HAS_CAMERA);
            }
        });
    }

    private static void postVideo(final String jid, final boolean on) {
        post(new Runnable() {
            @Override
            public void run() {
                videoChanged(jid, on);
            }
        });
    }

    /**
     * Shows jid's video in the views rendering it, or else in the first free one; stops it there.
     */
    private static void videoChanged(String jid, boolean on) {
        boolean shown = false;
        for (ILiveRootView v : rootViews) {
            if (jid.equals(v.getIdentifier())) {
                v.video(jid, on);
                shown = true;
            }
        }
        for (int i = 0; on && !shown && i < rootViews.length; i++) {
            if (TextUtils.isEmpty(rootViews[i].getIdentifier())) {
                rootViews[i].video(jid, true);
                shown = true;
            }
        }
        if (avRootView != null) avRootView.showVideo(anyCamera());
    }

    private static synchronized boolean anyCamera() {
        Map<String, Member> members = localRoom == null ? null : rooms.get(localRoom);
        if (members != null) {
            for (Member m : members.values()) {
                if (m.camera) return true;
            }
        }
        return false;
    }

    private static void tips(String room, TIMGroupTipsType type, String jid) {
        if (!room.equals(localRoom) || !connected) return;
        List<String> users = new ArrayList<>();
        users.add(jid);
        final TIMGroupTipsElem elem = new TIMGroupTipsElem(type, room, jid, users);
        post(new Runnable() {
            @Override
            public void run() {
                TIMGroupEventListener l = groupListener;
                if (l != null) l.onGroupTipsEvent(elem);
            }
        });
    }

    private static Msg relay(String kind, String from, String destId, boolean group, int cmd, String text, byte[] data) {
        Set<String> to = new LinkedHashSet<>();
        if (group) {
            Map<String, Member> members = rooms.get(destId);
            if (members == null || !members.containsKey(from)) throw new IllegalArgumentException(from + " is not in group " + destId);
            to.addAll(members.keySet());
            to.remove(from);
        } else {
            to.add(destId);
        }
        Msg m = new Msg(kind, from, destId, group, cmd, text, data, Collections.unmodifiableSet(to));
        messages.add(m);
        log(TIMManager.getInstance().isLogPrintEnabled(), "relay " + m);
        if (!from.equals(localJid) && localJid != null && to.contains(localJid)) {
            if (connected) {
                recv++;
                bytesRecv += m.size();
                deliver(m);
            } else {
                missed++;
            }
        }
        return m;
    }

    private static void deliver(final Msg m) {
        post(new Runnable() {
            @Override
            public void run() {
                ILVLiveConfig.ILVLiveMsgListener l = msgListener;
                if (l == null) return;
                ILVText.ILVTextType type = m.group ? ILVText.ILVTextType.eGroupMsg : ILVText.ILVTextType.eC2CMsg;
                if ("cmd".equals(m.kind)) {
                    ILVCustomCmd c = new ILVCustomCmd();
                    c.setCmd(m.cmd);
                    c.setParam(m.text);
                    c.setType(type);
                    c.setDestId(m.destId);
                    l.onNewCustomMsg(c, m.from, new TIMUserProfile(m.from));
                } else if ("text".equals(m.kind)) {
                    l.onNewTextMsg(new ILVText(type, m.destId, m.text), m.from, new TIMUserProfile(m.from));
                } else {
                    TIMMessage message = new TIMMessage(m.from, new TIMConversation(
                            m.group ? TIMConversationType.Group : TIMConversationType.C2C, m.group ? m.destId : m.from));
                    TIMCustomElem elem = new TIMCustomElem();
                    elem.setData(m.data);
                    message.addElement(elem);
                    l.onNewOtherMsg(message);
                }
            }
        });
    }

    private static String finishRecording() {
        if (recording == null) return null;
        recording.stopMillis = System.currentTimeMillis();
        recording.fileId = String.valueOf(nextFileId++);
        String id = recording.fileId;
        recording = null;
        return id;
    }

    private static synchronized void acked(long startNanos) {
        rttSum += (System.nanoTime() - startNanos) / 1000000;
        rttCount++;
    }

    private static int rate(long part, long all) {
        return all == 0 ? 0 : (int) (part * 10000 / all);
    }

    /**
     * {cpu ticks of this process, all ticks of the machine, its idle ticks}, or null off Linux.
     */
    private static long[] cpuTicks() {
        try {
            String self = firstLine("/proc/self/stat");
            String[] p = self.substring(self.lastIndexOf(')') + 2).split(" ");
            String[] c = firstLine("/proc/stat").trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < c.length; i++) {
                total += Long.parseLong(c[i]);
            }
            return new long[]{Long.parseLong(p[11]) + Long.parseLong(p[12]), total, Long.parseLong(c[4]) + Long.parseLong(c[5])};
        } catch (Exception e) {
            return null;
        }
    }

    private static String firstLine(String path) throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }

    private static void ok(final ILiveCallBack cb, final Object data) {
        if (cb == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess(data);
            }
        });
    }

    private static void fail(final ILiveCallBack cb, final String module, final int code, final String msg) {
        log(roomLog(), module + " error " + code + ": " + msg);
        if (cb == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                cb.onError(module, code, msg);
            }
        });
    }

    private static boolean roomLog() {
        return ILiveLog.getLogLevel() != ILiveLog.TILVBLogLevel.OFF;
    }

    private static void log(boolean enabled, String msg) {
        if (enabled) Log.i(TAG, msg);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
