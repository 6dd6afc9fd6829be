/*
 * Tests of the settings screen and the screens it opens, run against the local server. setUp
 * clears DataCenter and grants permissions, then signs in the student whose server records are
 * read under jid 10001. A test reaches settings either from the student home's gear, after putting
 * off the update offer, or by starting it directly. It then taps through with tap(), which returns
 * whichever activity is current afterwards. Results are checked on screen, in DataCenter and in
 * the server's stored user, device or session. tearDown finishes every activity left open.
 */
package com.lorvelix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.ui.activity.ExchangeActivity;
import com.lorvelix.edu.ui.activity.LoginActivity;
import com.lorvelix.edu.ui.activity.OtherActivity;
import com.lorvelix.edu.ui.activity.OtherInfoActivity;
import com.lorvelix.edu.ui.activity.OtherTestActivity;
import com.lorvelix.edu.ui.activity.OtherVideoActivity;
import com.lorvelix.edu.ui.activity.SplashActivity;
import com.lorvelix.edu.ui.activity.StudentReadyActivity;
import com.lorvelix.edu.ui.activity.VideoPlayActivity;
import com.lorvelix.edu.ui.view.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;

import localserver.LocalServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** The settings screen's jobs, started from the student home or the settings screen, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private LocalServer server;
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        DataCenter.getInstance().removeAll();
        server = AppDriver.server();
        AppDriver.grantAllPermissions();
        // Every test starts signed in as this number.
        AppDriver.signIn("13800000001");
    }

    @After
    public void tearDown() {
        // Resumed activities would keep listening on RxBus in the next test.
        while (driver.current() != null) {
            driver.current().finish();
            driver.run(50);
        }
    }

    /**
     * performClick is true only when a listener handled the click, so a dead button fails here.
     * The 200 ms run lets a new screen open before current() is read.
     */
    private Activity tap(int id) {
        assertTrue(driver.current().findViewById(id).performClick());
        driver.run(200);
        return driver.current();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Throws NullPointerException when no dialog is showing.
     */
    private static String dialogText() {
        return AppDriver.visibleTexts(AppDriver.shownDialog().getWindow().getDecorView());
    }

    /** The student home with its update offer put off, then the settings screen from its gear. */
    private OtherActivity settingsFromHome() {
        driver.start(StudentReadyActivity.class, new Intent());
        // The home offers an update first; button2, the negative button, dismisses it.
        assertTrue(driver.runUntil(() -> AppDriver.shownDialog() != null, 5000));
        AppDriver.shownDialog().findViewById(android.R.id.button2).performClick();
        tap(R.id.iv_seting);
        return driver.waitFor(OtherActivity.class, 3000);
    }

    private OtherActivity settings() {
        return driver.start(OtherActivity.class, new Intent());
    }

    /**
     * Presses at the centre, then makes ten moves of dy/10 each; for dy = -200 that is -20 per
     * move. The pointer then stays at the end point from 400 to 500 ms before lifting.
     */
    private static void drag(View view, float dy) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 400, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    @Test
    public void myInfoChangesNameGenderAndBirthday() {
        settingsFromHome();
        OtherInfoActivity info = (OtherInfoActivity) tap(R.id.btn_info);
        assertEquals("Alice", text(info, R.id.tv_name));

        tap(R.id.btn_name);
        Dialog dialog = AppDriver.shownDialog();
        TextView name = dialog.findViewById(R.id.et_phone);
        // A name of only spaces is refused and the dialog stays open.
        name.setText("  ");
        dialog.findViewById(R.id.button_ok).performClick();
        assertTrue(dialog.isShowing());
        name.setText("Alicia");
        dialog.findViewById(R.id.button_ok).performClick();
        assertEquals("Alicia", text(info, R.id.tv_name));
        // The new name is written to DataCenter and to the server's user record.
        assertTrue(driver.runUntil(() -> "Alicia".equals(DataCenter.getInstance().userInfo.nickName), 3000));
        assertEquals("Alicia", server.user("10001").get("nickname").getAsString());

        tap(R.id.btn_sex);
        AppDriver.shownDialog().findViewById(R.id.tv_nan).performClick();
        // tv_nan shows "男" on screen and is stored as gender "m".
        assertEquals("男", text(info, R.id.tv_sex));
        assertTrue(driver.runUntil(() -> "m".equals(DataCenter.getInstance().userInfo.gender), 3000));
        assertEquals("m", server.user("10001").get("gender").getAsString());

        tap(R.id.btn_age);
        dialog = AppDriver.shownDialog();
        WheelView year = dialog.findViewById(R.id.wheelview_year);
        // The wheel starts on the seeded birth year.
        assertEquals("2012", year.getSelectedItem());
        // two rows up: the centred row is drawn taller than the others
        drag(year, -2 * year.getChildAt(0).getHeight());
        driver.run(1000);
        // The drag moved the year two rows, from 2012 to 2014.
        assertEquals("2014", year.getSelectedItem());
        dialog.findViewById(R.id.set).performClick();
        // The age shown is getAge of the chosen date; month and day keep the seeded 05-01.
        assertEquals(OtherInfoActivity.getAge("2014-05-01"), text(info, R.id.tv_age));
        // DataCenter keeps the date unpadded, 2014-5-1, while the server stores 2014-05-01.
        assertTrue(driver.runUntil(() -> "2014-5-1".equals(DataCenter.getInstance().userInfo.birthday), 3000));
        assertEquals("2014-05-01", server.user("10001").get("birthday").getAsString());
        info.back(null);
        // Going back, settings shows the new name.
        assertEquals("Alicia", text(driver.waitFor(OtherActivity.class, 1000), R.id.tv_name));
        // a birthday in another form still opens the screen
        DataCenter.getInstance().userInfo.birthday = "2014/05/01";
        // The slash form still opens the screen and shows age "0".
        assertEquals("0", text(driver.start(OtherInfoActivity.class, new Intent()), R.id.tv_age));
    }

    @Test
    public void myInfoSendsTheUploadedAvatar() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 200×200 PNG for the screen to show as the uploaded head.
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Starts as if an upload had just succeeded; the extras name the image file, avatar and
        // cap.
        OtherInfoActivity info = driver.start(OtherInfoActivity.class, new Intent().putExtra("uploadHeadSuccess", true)
                .putExtra("imagePath", image.getPath()).putExtra("avatar", "head_10001.png").putExtra("avatarCap", "hat_red"));
        assertTrue(driver.runUntil(() -> "head_10001.png".equals(DataCenter.getInstance().userInfo.avatar), 3000));
        assertEquals("hat_red", DataCenter.getInstance().userInfo.avatarCap);
        assertEquals("head_10001.png", server.user("10001").get("avatar").getAsString());
        assertEquals("hat_red", server.user("10001").get("avatar_cap").getAsString());
        ImageView avatar = info.findViewById(R.id.iv_avatar);
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        // The shown bitmap is scaled to the view's width.
        assertEquals(avatar.getWidth(), shown.getWidth());
        // Cap "hat_red" is drawn from the red hat icon.
        assertEquals(R.mipmap.login_hat_icon_red, shadowOf(((ImageView) info.findViewById(R.id.iv_mask)).getDrawable()).getCreatedFromResId());
        // Apart from the avatar, the seeded profile stays: name Alice, "女", age from 2012-05-01,
        // and 15 stars.
        assertEquals("Alice 女 " + OtherInfoActivity.getAge("2012-05-01") + " 15", text(info, R.id.tv_name) + " "
                + text(info, R.id.tv_sex) + " " + text(info, R.id.tv_age) + " " + text(info, R.id.tv_star));
    }

    @Test
    public void recordedLessonPlaysWithBufferingFigure() {
        settings();
        OtherVideoActivity videos = (OtherVideoActivity) tap(R.id.btn_video);
        assertTrue(driver.runUntil(() -> {
            View card = videos.findViewById(R.id.tv_lesson);
            // The clickable card is the lesson text's grandparent; the test waits until it is
            // visible.
            return card != null && ((View) card.getParent().getParent()).getVisibility() == View.VISIBLE;
        }, 3000));
        View lesson = videos.findViewById(R.id.tv_lesson);
        assertEquals("Lesson1", ((TextView) lesson).getText().toString());
        ((View) lesson.getParent().getParent()).performClick();
        VideoPlayActivity play = driver.waitFor(VideoPlayActivity.class, 2000);
        assertNotNull(play);

        VideoView video = play.findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(video);
        // The lesson plays room 5001's recording from the media bucket.
        assertEquals("http://media-bucket.example/review/5001.mp4", shadow.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        MediaPlayer player = new MediaPlayer();
        // Robolectric plays nothing, so the test calls the prepared listener with a fresh player.
        shadow.getOnPreparedListener().onPrepared(player);
        driver.run(600);
        View loading = play.findViewById(R.id.load_view);
        assertEquals(View.GONE, loading.getVisibility());
        // The info listener is read from VideoView's private field so that buffering can be
        // signalled by hand.
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(video, "mOnInfoListener");
        info.onInfo(player, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // While buffering, the loading view shows "缓冲中..." with a speed in B, KB or MB per second.
        assertTrue(AppDriver.visibleTexts(loading), AppDriver.visibleTexts(loading).matches("缓冲中\\.\\.\\.[\\d.,]+(B|KB|MB)/s\\n"));
        info.onInfo(player, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(View.GONE, loading.getVisibility());
        play.findViewById(R.id.btn_back).performClick();
        assertNotNull(driver.waitFor(OtherVideoActivity.class, 1000));
    }

    private static Object call(Object bridge, String name, String... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                m.setAccessible(true);
                return m.invoke(bridge, (Object[]) args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void exchangePageLoadsFramesAndAnswersItsBridge() throws Exception {
        settings();
        ExchangeActivity exchange = (ExchangeActivity) tap(R.id.btn_exchange);
        WebView web = exchange.findViewById(R.id.web_view);
        assertEquals("https://edu.example/web/app/frameList?jid=10001", shadowOf(web).getLastLoadedUrl());
        Object bridge = shadowOf(web).getJavascriptInterface("JavaMethods");

        // The answer comes back as a javascript: URL whose JSON argument is URL-encoded.
        call(bridge, "getEnvironment", "onEnv");
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:onEnv('"));
        assertTrue(js, URLDecoder.decode(js, "utf-8").contains("\"environment\":\"1\""));

        // Proxied requests go to the service and back to the named callback with the response.
        call(bridge, "requestDataByApp", "get", "https", "edu.service.example", "/api/members/user/info?jid=10001", "", "onUser");
        assertTrue(driver.runUntil(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:onUser("), 3000));
        String answer = URLDecoder.decode(shadowOf(web).getLastLoadedUrl(), "utf-8");
        assertTrue(answer, answer.contains("\"nickname\":\"Alice\""));

        call(bridge, "backToApp");
        assertNotNull(driver.waitFor(OtherActivity.class, 1000));
    }

    @Test
    public void deviceTestShowsMemoryPermissionsAndSpeed() {
        Application app = RuntimeEnvironment.getApplication();
        // The microphone is denied; the camera stays granted from setUp.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 << 30 bytes is 3 GiB, shown as "3.00 GB".
        memory.totalMem = 3L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Robolectric's StatFs blocks are 4096 bytes; 50000 available blocks make 204,800,000
        // bytes, shown as "0.19 GB".
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 50000, 50000);
        settings();
        OtherTestActivity test = (OtherTestActivity) tap(R.id.btn_test);
        assertEquals("3.00 GB", text(test, R.id.tv_memory));
        assertEquals("0.19 GB", text(test, R.id.tv_space));
        assertEquals(R.mipmap.icon_state_bigright, shadowOf(((ImageView) test.findViewById(R.id.iv_space)).getDrawable()).getCreatedFromResId());
        assertEquals("已开启", text(test, R.id.tv_camera));
        assertEquals("点击开启", text(test, R.id.tv_mic));
        // The check runs over time; after 1200 ms the description names the missing microphone
        // permission.
        driver.run(1200);
        assertEquals("未开启麦克风权限，上课时老师将无法听到孩子的声音;\n", text(test, R.id.tv_permission_desc));

        tap(R.id.tv_net_state);
        assertTrue(driver.runUntil(() -> "良好".equals(text(test, R.id.tv_net_state)), 5000));
        assertEquals(View.VISIBLE, test.findViewById(R.id.iv_net_state).getVisibility());

        // Tapping the microphone line turns it to on, and the next check empties the description.
        tap(R.id.tv_mic);
        assertEquals("已开启", text(test, R.id.tv_mic));
        driver.run(1200);
        assertEquals("", text(test, R.id.tv_permission_desc));

        // once the screen is closed its check no longer runs
        test.finish();
        // Denying again after finish must not bring the text back, since the check has stopped.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        driver.run(1200);
        assertEquals("", text(test, R.id.tv_permission_desc));
    }

    @Test
    public void settingsOffersTheNewerVersion() {
        OtherActivity settings = settings();
        // The installed version is 3.1, and the server offers a newer one with its notes.
        assertEquals("3.1", text(settings, R.id.tv_version));
        assertTrue(driver.runUntil(() -> settings.findViewById(R.id.btn_update).getVisibility() == View.VISIBLE, 3000));
        tap(R.id.btn_update);
        assertTrue(dialogText(), dialogText().contains("1. 课件加载更快\n2. 修复已知问题"));
    }

    @Test
    public void logoutReturnsToLoginAndStaysLoggedOut() {
        settingsFromHome();
        tap(R.id.btn_quit);
        AppDriver.shownDialog().findViewById(R.id.button_tips_ok).performClick();
        assertNotNull(driver.waitFor(LoginActivity.class, 3000));
        // Logging out clears the login in memory and the server's session for the device.
        assertNull(DataCenter.getInstance().loginInfo);
        assertNull(server.sessionDevice("10001"));
        // A newly built DataCenter has no login either, so none is restored on the next start.
        assertNull(new DataCenter().loginInfo);

        // A fresh driver starting from the splash screen must end on login.
        AppDriver again = new AppDriver();
        again.start(SplashActivity.class, new Intent());
        assertNotNull(again.waitFor(LoginActivity.class, 8000));
    }

    @Test
    public void loginOnAnotherDeviceKicksOutToLogin() throws Exception {
        OkHttpClient client = new OkHttpClient();
        // Asks for an SMS code for the same number, as another device would.
        client.newCall(new Request.Builder().url(server.url() + "/api/members/login/authcode?type=sms&mobile=13800000001").build())
                .execute().close();
        // Logs in with that code from a second device named iPad, taking over the session.
        String body = "{\"jid\":\"10001\",\"mobile\":\"13800000001\",\"cksn\":\"" + server.authCode("13800000001")
                + "\",\"deviceid\":\"other-device\",\"device_name\":\"iPad\"}";
        client.newCall(new Request.Builder().url(server.url() + "/api/members/login/loginjid")
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build()).execute().close();

        // The home then learns the account is in use elsewhere; the dialog names the other device.
        driver.start(StudentReadyActivity.class, new Intent());
        assertTrue(driver.runUntil(() -> AppDriver.shownDialog() != null && dialogText().contains("iPad"), 5000));
        assertTrue(dialogText(), dialogText().contains("你的账号已在iPad登录，请重新登录"));
        AppDriver.shownDialog().findViewById(R.id.button_tips_ok).performClick();
        assertNotNull(driver.waitFor(LoginActivity.class, 3000));
        // Confirming the dialog goes to login and clears the local login.
        assertNull(DataCenter.getInstance().loginInfo);
    }
}
