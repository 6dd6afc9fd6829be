/*
 * Plays a student's live class end to end under Robolectric. Each test signs in as the student and
 * has the teacher already in room 5003 on the stub live server. It opens the class activity, then
 * drives server-side events such as custom commands, invites, joins, a forced logout and a dropped
 * connection. It checks the views that result, the stub's members and media, and what the local
 * HTTP server recorded. setUp clears the singletons that outlive a test, and enter() must run
 * before the view helpers, which read the `room` field it sets.
 */
package com.lorvelix.edu.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorvelix.edu.AppDriver;
import com.lorvelix.edu.H5PageBase;
import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.live.ILiveEngine.ILiveListener;
import com.lorvelix.edu.live.impl.TCLiveEngine;
import com.lorvelix.edu.models.ApproachInfo;
import com.lorvelix.edu.models.StudentLesson;
import com.lorvelix.edu.ui.activity.AwardStarsHandler;
import com.lorvelix.edu.ui.activity.LoginActivity;
import com.lorvelix.edu.ui.activity.OtherActivity;
import com.lorvelix.edu.ui.activity.StudentClassActivity;
import com.lorvelix.edu.ui.activity.StudentReadyActivity;
import com.lorvelix.edu.ui.controller.LiveMagnifyController;
import com.lorvelix.edu.ui.fragment.ClassFragment;
import com.tencent.ilivesdk.ILiveStubServer;
import com.tencent.ilivesdk.view.ILiveRootView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.Set;

import localserver.LocalServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The live class of Alice (10001) in the seed room 5003, the teacher (20001) and a classmate (10004)
 * played through the Tencent stand-in's server side, against the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveClassTest {
    /**
     * The same identifiers are used by the stub live server and the local HTTP server; ROOM is the
     * string form of the numeric room 5003 passed to join, members, hasCamera and hasMic.
     */
    private static final String ME = "10001", TEACHER = "20001", DAN = "10004", ROOM = "5003";
    private LocalServer server;
    /**
     * The driver starts activities and advances the main looper with run, runUntil and waitFor, so
     * every wait below is in looper time with a millisecond limit.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Set by enter() or by the home-button test; view(), master() and lastJs() all read it, so
     * they can only be used after one of those has run.
     */
    private StudentClassActivity room;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.server();
        // Cached login and roster are dropped, so enter()'s wait for DAN's info can only pass once
        // this class has loaded the roster again.
        DataCenter.getInstance().removeAll();
        DataCenter.getInstance().studentInfoList = null;
        // The stub server's rooms, members, messages and recordings are shared statics, so each
        // test starts from a reset stub.
        ILiveStubServer.reset();
        // The engine is a singleton, so listeners registered by activities from earlier tests
        // would still hear this test's events; its private listener set is emptied by reflection.
        Field listeners = TCLiveEngine.class.getDeclaredField("mLiveListeners");
        listeners.setAccessible(true);
        ((Set<?>) listeners.get(TCLiveEngine.getInstance())).clear();
        AppDriver.signIn("13800000001");
        // The teacher joins before the student arrives, so the class finds the teacher's stream
        // for the master tile.
        ILiveStubServer.join(TEACHER, 5003, true, true);
    }

    /** Starts the class as StudentReadyActivity.goToLive does, with the home's latest room. */
    private StudentClassActivity enter() throws Exception {
        AppDriver.grantAllPermissions();
        ApproachInfo latest;
        // Fetches the lesson list from the endpoint the home uses, naming the student by the jid
        // header, and keeps latestRoom, whose ware, room and class info the class needs.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "/api/edu/class/lesson")
                .header("X-Qudian-Jid", ME).build()).execute()) {
            latest = new Gson().fromJson(r.body().string(), StudentLesson.class).latestRoom;
        }
        // A bare activity serves only as the caller of start(); the intent it would have launched
        // is read back from its shadow and started through the driver.
        Activity home = Robolectric.buildActivity(Activity.class).create().get();
        StudentClassActivity.start(home, latest.wareInfo, latest.roomInfo, latest.classInfo, latest.finalRoomId, 60000);
        room = driver.start(StudentClassActivity.class, shadowOf(home).getNextStartedActivity());
        // A recorded attendance on the local server marks the class as entered. The roster wait
        // that follows is not asserted: it only gives DAN's info up to 3 s to arrive.
        assertTrue(driver.runUntil(() -> server.attended(ME, ROOM), 8000));
        driver.runUntil(() -> DataCenter.getInstance().getStudentInfo(DAN) != null, 3000);
        return room;
    }

    /**
     * Sends the teacher's command to the whole room as command 2052, wrapping action and body in
     * one JSON object. The body is inserted raw, so it must already be JSON. The 300 ms run lets
     * the class act before the caller asserts.
     */
    private void teacherSays(String action, String body) {
        ILiveStubServer.sendCustomCmd(TEACHER, ROOM, true, 2052, "{\"action\":\"" + action + "\",\"body\":" + body + "}");
        driver.run(300);
    }

    private <T extends View> T view(int id) {
        return room.findViewById(id);
    }

    private ILiveRootView master() {
        // The teacher's tile is the first child of the master container.
        return (ILiveRootView) ((ViewGroup) view(R.id.master_container)).getChildAt(0);
    }

    /**
     * The courseware receives commands as loaded javascript URLs; the last one is URL-decoded so
     * tests can match the plain JSON text.
     */
    private String lastJs() throws Exception {
        WebView web = find(view(R.id.fragment_container), WebView.class);
        return URLDecoder.decode(shadowOf(web).getLastLoadedUrl(), "UTF-8");
    }

    /**
     * Depth-first search in child order that includes v itself; it returns the first match or null
     * when nothing matches.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Substring match over every message the stub delivered to jid, so "all" also matches any
     * longer text containing it.
     */
    private static boolean received(String jid, String text) {
        for (ILiveStubServer.Msg m : ILiveStubServer.received(jid)) {
            if (m.text != null && m.text.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void entersTheClassFromTheHomeButton() throws Exception {
        AppDriver.grantAllPermissions(); // as after the first class: the home checks the camera
        StudentReadyActivity home = driver.start(StudentReadyActivity.class, new Intent());
        assertTrue(driver.runUntil(() -> home.findViewById(R.id.tv_post_live) != null
                && home.findViewById(R.id.tv_post_live).isEnabled(), 8000));
        // Any dialog shown on the home is dismissed first so the click reaches the button.
        if (AppDriver.shownDialog() != null) AppDriver.shownDialog().dismiss();
        home.findViewById(R.id.tv_post_live).performClick();
        room = driver.waitFor(StudentClassActivity.class, 8000);
        assertNotNull(room);
        // Waits for both attendance and the preview layout going away; only then are the member
        // list, the master tile and the courseware checked.
        assertTrue(driver.runUntil(() -> server.attended(ME, ROOM) && view(R.id.layout_preview).getVisibility() == View.GONE, 8000));
        assertTrue(ILiveStubServer.members(5003).contains(ME));
        assertEquals(TEACHER, master().getIdentifier());
        assertTrue(master().isShowingVideo());
        ClassFragment courseware = (ClassFragment) room.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(courseware.isVisible());
    }

    @Test
    public void followsTheTeachersCommands() throws Exception {
        enter();
        // Page turns use command 2049, not teacherSays's 2052, and the class must pass the JSON
        // unchanged to the page's appCallJsMethod.
        ILiveStubServer.sendCustomCmd(TEACHER, ROOM, true, 2049, "{\"action\":\"page\",\"body\":{\"page\":2}}");
        driver.run(300);
        assertTrue(lastJs().contains("appCallJsMethod('{\"action\":\"page\",\"body\":{\"page\":2}}')"));

        // wait_sec 5 keeps the button up beyond the 800 ms that follows the click, so its
        // disappearance comes from the tap, which also answers the teacher.
        teacherSays("native_raise_question", "{\"wait_sec\":5}");
        assertEquals(View.VISIBLE, view(R.id.view_hand_up).getVisibility());
        view(R.id.btn_answer).performClick();
        driver.run(800);
        assertEquals(View.GONE, view(R.id.view_hand_up).getVisibility());
        assertTrue(received(TEACHER, "native_accept_question"));

        // With frame callbacks paused, the flying star view is still present right after the
        // command. The counter must then reach total_count (17), not star_count (2), and by that
        // point the flying view must be gone.
        ShadowChoreographer.setPaused(true);
        teacherSays("native_add_star", "{\"star_count\":2,\"total_count\":17}");
        assertNotNull(find(view(R.id.rl_main), AwardStarsHandler.RxFakeAddImageView.class));
        assertTrue(driver.runUntil(() -> "17".equals(((TextView) view(R.id.tv_star_num)).getText().toString()), 5000));
        assertNull(find(view(R.id.rl_main), AwardStarsHandler.RxFakeAddImageView.class));

        // Magnify moves the teacher's video to the controller's own root view and the master tile
        // stops showing it; shrink detaches that view and restores the tile.
        teacherSays("native_magnify_live", "{}");
        ILiveRootView big = ((LiveMagnifyController) room.mLiveMagnifyController).getLiveRootView();
        assertTrue(big.isShowingVideo() && big.isAttachedToWindow());
        assertFalse(master().isShowingVideo());
        teacherSays("native_shrink_live", "{}");
        assertFalse(big.isAttachedToWindow());
        assertTrue(master().isShowingVideo());

        // Ending the class returns the student to the home with a notice that the teacher has
        // ended the lesson.
        teacherSays("native_out_live", "{}");
        assertNotNull(driver.waitFor(StudentReadyActivity.class, 5000));
        assertTrue(AppDriver.visibleTexts(AppDriver.shownDialog().getWindow().getDecorView()).contains("老师结束上课,下课啦！"));
    }

    @Test
    public void answerButtonGoesAfterWaitSecWithoutSending() throws Exception {
        enter();
        // With wait_sec 2 the button goes away by itself within the 5 s limit, and since it was
        // never tapped no acceptance reaches the teacher.
        teacherSays("native_raise_question", "{\"wait_sec\":2}");
        assertEquals(View.VISIBLE, view(R.id.view_hand_up).getVisibility());
        assertTrue(driver.runUntil(() -> view(R.id.view_hand_up).getVisibility() == View.GONE, 5000));
        assertFalse(received(TEACHER, "native_accept_question"));
    }

    @Test
    public void goesOnMicWithOwnTileAndReportsTheRecording() throws Exception {
        enter();
        // Being invited publishes both camera and mic, shows the speaking animation and adds the
        // student's own named tile.
        ILiveStubServer.invite(TEACHER, ME);
        driver.run(800);
        assertTrue(ILiveStubServer.hasCamera(5003, ME) && ILiveStubServer.hasMic(5003, ME));
        assertEquals(View.VISIBLE, view(R.id.invited_container).getVisibility());
        assertTrue(((AnimationDrawable) ((ImageView) view(R.id.iv_speeking)).getDrawable()).isRunning());
        assertEquals(View.GONE, view(R.id.tv_speek_other).getVisibility());
        assertTrue(AppDriver.visibleTexts(view(R.id.connect_line_container)).contains("Alice"));

        // Closing the invite removes the tile and makes the class report one interaction video.
        // Its JSON carries room, class, student, teacher and the fileId of the stub's first
        // recording.
        ILiveStubServer.closeInvite(TEACHER, ME);
        assertTrue(driver.runUntil(() -> server.interactionVideos().size() == 1, 3000));
        assertEquals(View.GONE, view(R.id.invited_container).getVisibility());
        assertEquals(0, ((ViewGroup) view(R.id.connect_line_container)).getChildCount());
        assertEquals("{\"room_id\":\"5003\",\"class_id\":\"2001\",\"jid\":\"10001\",\"teacher_jid\":\"20001\",\"video_id\":\""
                + ILiveStubServer.recordings().get(0).fileId + "\"}", server.interactionVideos().get(0).toString());
    }

    @Test
    public void audioOnlyInviteOpensTheMicWithoutCameraOrRecording() throws Exception {
        enter();
        // Command 2053 goes to the student's jid with an empty body. The class opens only the mic,
        // and nothing is recorded.
        ILiveStubServer.sendCustomCmd(TEACHER, ME, false, 2053, "");
        driver.run(800);
        assertTrue(ILiveStubServer.hasMic(5003, ME));
        assertFalse(ILiveStubServer.hasCamera(5003, ME));
        assertEquals(View.VISIBLE, view(R.id.invited_container).getVisibility());
        assertTrue(ILiveStubServer.recordings().isEmpty());
    }

    @Test
    public void rosterNamesTilesAndCoursewareReachesTheRoom() throws Exception {
        enter();
        // another listener comes and goes; the class still hears Dan join
        Object id = new Object();
        // The proxy is only registered and unregistered, with nothing sent in between. The class's
        // own listener must still hear Dan's join that follows.
        ILiveListener other = (ILiveListener) Proxy.newProxyInstance(ILiveListener.class.getClassLoader(),
                new Class<?>[]{ILiveListener.class}, (proxy, method, args) -> method.invoke(id, args));
        TCLiveEngine.getInstance().registerLiveListener(other);
        TCLiveEngine.getInstance().unRegisterLiveListener(other);
        ILiveStubServer.join(DAN, 5003, true, true);
        driver.run(800);
        assertTrue(AppDriver.visibleTexts(view(R.id.connect_line_container)).contains("Dan"));

        // The page's JavaMethods bridge is called by reflection, as the page script would call it.
        Object js = shadowOf(find(view(R.id.fragment_container), WebView.class)).getJavascriptInterface("JavaMethods");
        // getOnlineStudents answers by calling the named JS function, here cb, with a JSON array
        // that includes both students' nicknames.
        js.getClass().getMethod("getOnlineStudents", String.class).invoke(js, "cb");
        driver.run(300);
        assertTrue(lastJs().startsWith("javascript:cb('[{"));
        assertTrue(lastJs().contains("\"nickname\":\"Dan\"") && lastJs().contains("\"nickname\":\"Alice\""));

        // broadcast must reach every room member, while unicast must reach only the given jid.
        js.getClass().getMethod("broadcast", String.class).invoke(js, "{\"action\":\"all\"}");
        js.getClass().getMethod("unicast", String.class, String.class).invoke(js, DAN, "{\"action\":\"one\"}");
        driver.run(300);
        assertTrue(received(TEACHER, "all") && received(DAN, "all"));
        assertTrue(received(DAN, "one") && !received(TEACHER, "one"));
    }

    /** The activities' clock (System.currentTimeMillis) follows the looper's here, so minutes can pass. */
    @Test
    @Config(instrumentedPackages = "com.lorvelix.edu.ui.activity")
    public void keepsOnlineTimeOnPageChangeAndLeaving() throws Exception {
        // The first page change reports nothing; after three looper minutes the next one reports
        // about 180 seconds. The upper bound of 190 leaves room for the time spent in enter() and
        // the runs.
        enter();
        ILiveStubServer.sendCustomCmd(TEACHER, ROOM, true, 2049, "{\"action\":\"page\",\"body\":{\"page\":2}}");
        driver.run(500);
        assertNull(server.onlineTime(ME, ROOM));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        ILiveStubServer.sendCustomCmd(TEACHER, ROOM, true, 2049, "{\"action\":\"page\",\"body\":{\"page\":3}}");
        assertTrue(driver.runUntil(() -> server.onlineTime(ME, ROOM) != null, 3000));
        long atPage = server.onlineTime(ME, ROOM);
        assertTrue(atPage >= 180 && atPage < 190);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Leaving through back and the exit dialog reports again, and the total must have grown by
        // the extra idle minute, 60 seconds at least.
        room.onBackPressed();
        driver.run(300);
        AppDriver.shownDialog().findViewById(R.id.button_tips_ok).performClick();
        assertTrue(driver.runUntil(() -> server.onlineTime(ME, ROOM) >= atPage + 60, 3000));
    }

    @Test
    public void inTheBackgroundTheCameraIsFreed() throws Exception {
        enter();
        // the screen's compositor hands the preview its surface, and the front camera opens
        ((TextureView) view(R.id.preview_view)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), 320, 240);
        Field field = StudentClassActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(room);
        assertNotNull(camera);
        // Another activity taking the foreground must make the class release that camera.
        room.startActivity(new Intent(room, OtherActivity.class));
        assertNotNull(driver.waitFor(OtherActivity.class, 2000));
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void backAndExitDialogLeaveTheRoomForTheHome() throws Exception {
        enter();
        // The bridge is captured while the class is alive, so it can still be called after the
        // room was left; the call only has to run without error.
        Object js = shadowOf(find(view(R.id.fragment_container), WebView.class)).getJavascriptInterface("JavaMethods");
        room.onBackPressed();
        driver.run(300);
        assertTrue(AppDriver.visibleTexts(AppDriver.shownDialog().getWindow().getDecorView()).contains("确定要退出本次直播课程吗？"));
        AppDriver.shownDialog().findViewById(R.id.button_tips_ok).performClick();
        assertNotNull(driver.waitFor(StudentReadyActivity.class, 5000));
        assertFalse(ILiveStubServer.members(5003).contains(ME));
        assertNull(AppDriver.shownDialog());
        // the page, still running, stops its recognition after the room was left
        js.getClass().getMethod("recogniseVoiceStop", String.class).invoke(js, "onStop");
        driver.run(100);
    }

    @Test
    public void forcedOfflineShowsKickOutAndReturnsToLogin() throws Exception {
        enter();
        // Forcing the student offline with code 8050 clears the stored login before the dialog is
        // confirmed. Its OK then leads to LoginActivity.
        ILiveStubServer.forceOffline(ME, 8050, "");
        driver.run(300);
        assertTrue(AppDriver.visibleTexts(AppDriver.shownDialog().getWindow().getDecorView()).contains("你的账号已在其他设备登录"));
        assertNull(DataCenter.getInstance().loginInfo);
        AppDriver.shownDialog().findViewById(R.id.button_tips_ok).performClick();
        assertNotNull(driver.waitFor(LoginActivity.class, 5000));
    }

    @Test
    public void losingTheNetworkShowsTheLabelAndLeavesTheMic() throws Exception {
        enter();
        ILiveStubServer.invite(TEACHER, ME);
        driver.run(800);
        assertTrue(ILiveStubServer.hasCamera(5003, ME));
        // Both the platform's network callbacks and the stub's connection report the loss, with
        // code 6200 for the stub.
        ConnectivityManager cm = (ConnectivityManager) room.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(cm.getActiveNetwork());
        }
        ILiveStubServer.dropConnection(6200, "network lost");
        driver.run(800);
        // what the page sends to the room now fails, and the class goes on
        H5PageBase.js(find(view(R.id.fragment_container), WebView.class), "broadcast", "{\"action\":\"all\"}");
        driver.run(300);
        assertEquals(View.VISIBLE, view(R.id.view_net_dis_connect).getVisibility());
        assertFalse(ILiveStubServer.hasCamera(5003, ME) || ILiveStubServer.hasMic(5003, ME));
        assertEquals(View.GONE, view(R.id.invited_container).getVisibility());
    }
}
