/*
 * Exercises login against the local server. It covers routing from the splash with a saved login,
 * the SMS code and its 60 s countdown, taking over an account held by another device, and rejected
 * verification. Each test clears DataCenter, grants permissions and gets a new driver in setUp,
 * then starts at SplashActivity. The server issues codes that tests read back with authCode
 * instead of receiving an SMS; enterPhoneAndCode and loginElsewhere build on that.
 */
package com.lorvelix.edu.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvelix.edu.AppDriver;
import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.ui.activity.LoginActivity;
import com.lorvelix.edu.ui.activity.LoginUserInfoActivity;
import com.lorvelix.edu.ui.activity.SplashActivity;
import com.lorvelix.edu.ui.activity.StudentReadyActivity;
import com.lorvelix.utils.SystemTool;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import localserver.LocalServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Auto-login from the splash, the SMS code, and logging in with phone and code on LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Toast expected when the saved login is the 13900000001 account; for that account the splash
     * stays in front.
     */
    private static final String TEACHER_ONLY_IOS = "Android客户端暂不支持老师登录，请在iOS端登录";
    private LocalServer server;
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.server();
        AppDriver.grantAllPermissions();
        DataCenter.getInstance().removeAll();
        driver = new AppDriver();
    }

    private void startApp() {
        driver.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void savedLoginRoutesFromSplash() throws Exception {
        // The four starts share one driver, and only the second clears DataCenter. Each later case
        // therefore starts from the login saved just before it.
        AppDriver.signIn("13800000001");
        startApp();
        assertNotNull(driver.waitFor(StudentReadyActivity.class, 8000));

        DataCenter.getInstance().removeAll();
        AppDriver.signIn("13800000009"); // a new account: no nickname yet
        startApp();
        assertNotNull(driver.waitFor(LoginUserInfoActivity.class, 8000));

        // The result is not kept: the saved login of 13800000009 is unknown to the new server, so
        // the splash falls back to LoginActivity with a toast.
        AppDriver.server(); // the server starts afresh and no longer knows the new account
        startApp();
        assertNotNull(driver.waitFor(LoginActivity.class, 8000));
        assertEquals("用户信息不存在", ShadowToast.getTextOfLatestToast());

        AppDriver.signIn("13900000001");
        startApp();
        // The wait is not asserted, so a missing toast fails on the clearer assertEquals below.
        driver.runUntil(() -> TEACHER_ONLY_IOS.equals(ShadowToast.getTextOfLatestToast()), 8000);
        assertEquals(TEACHER_ONLY_IOS, ShadowToast.getTextOfLatestToast());
        assertTrue(driver.current() instanceof SplashActivity);
    }

    @Test
    public void getCodeSendsSmsAndCountsDownSixtySeconds() throws Exception {
        startApp();
        LoginActivity login = driver.waitFor(LoginActivity.class, 8000);
        TextView getCode = login.findViewById(R.id.tv_get_code);
        // Get-code stays disabled until a phone number is typed.
        assertFalse(getCode.isEnabled());
        ((EditText) login.findViewById(R.id.et_phone)).setText("13800000003");
        assertTrue(getCode.isEnabled());
        getCode.performClick();
        assertTrue(AppDriver.visibleTexts(AppDriver.shownDialog().getWindow().getDecorView()).contains("验证码已通过短信发送给你"));
        // Polls for at most 100 × 30 ms, about 3 s.
        for (int i = 0; i < 100 && server.authCode("13800000003") == null; i++) {
            Thread.sleep(30); // the request goes out on its own thread; the looper's clock stands still
        }
        assertNotNull(server.authCode("13800000003"));

        // The looper's clock moves a second at a time, as the countdown's ticks do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second after the request the label shows 59 seconds left.
        assertEquals("59秒后重发", getCode.getText().toString());
        // Counts seconds, one looper second at a time, until the button is enabled again; the cap
        // of 70 ends the loop if it never is. The confirmation dialog must be gone by the third
        // second, and the button must come back only after the 61st second, with the label reset.
        int seconds = 1;
        while (!getCode.isEnabled() && seconds < 70) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            seconds++;
            if (seconds == 3) {
                assertNull(AppDriver.shownDialog());
            }
        }
        assertEquals(61, seconds);
        assertEquals("重新获取验证码", getCode.getText().toString());
    }

    @Test
    public void loginTakesOverAccountHeldByAnotherDevice() throws Exception {
        // Another device holds 13800000002, so logging in here shows a dialog naming that device.
        // Its OK takes the account over, and the server then records this device's IMEI for jid
        // 10002.
        loginElsewhere("13800000002", "iPhone X");
        startApp();
        LoginActivity login = driver.waitFor(LoginActivity.class, 8000);
        enterPhoneAndCode(login, "13800000002");
        login.findViewById(R.id.login).performClick();
        String other = "你的账号已经在另一个设备iPhone X上登录";
        driver.runUntil(() -> AppDriver.shownDialog() != null
                && AppDriver.visibleTexts(AppDriver.shownDialog().getWindow().getDecorView()).contains(other), 5000);
        View dialog = AppDriver.shownDialog().getWindow().getDecorView();
        assertTrue(AppDriver.visibleTexts(dialog).contains(other));
        dialog.findViewById(R.id.button_tips_ok).performClick();

        assertNotNull(driver.waitFor(StudentReadyActivity.class, 8000));
        assertEquals(SystemTool.getPhoneIMEILocal(), server.sessionDevice("10002"));
        assertEquals("10002", DataCenter.getInstance().loginInfo.jid);
        assertEquals("Bob", DataCenter.getInstance().userInfo.nickName);
    }

    @Test
    public void wrongCodeOrClearedPhoneGetsTheMessage() {
        startApp();
        LoginActivity login = driver.waitFor(LoginActivity.class, 8000);
        enterPhoneAndCode(login, "13800000001");
        String code = server.authCode("13800000001");
        ((EditText) login.findViewById(R.id.et_code)).setText(code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.login).performClick();
        assertTrue(driver.runUntil(() -> "验证失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(AppDriver.visibleTexts(AppDriver.shownDialog().getWindow().getDecorView()).contains("验证码错误"));

        // During the countdown the phone field can be cleared while the login button stays enabled.
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.et_code)).setText(code);
        // Clearing the phone leaves the button enabled, but the server rejects the request; the
        // app stays on LoginActivity with no stored login.
        login.findViewById(R.id.iv_clear).performClick();
        assertTrue(login.findViewById(R.id.login).isEnabled());
        login.findViewById(R.id.login).performClick();
        assertTrue(driver.runUntil(() -> "验证失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(driver.current() instanceof LoginActivity);
        assertNull(DataCenter.getInstance().loginInfo);
    }

    @Test
    public void aUserWhoseProfileHasNoNicknameYetGoesToProfileSetup() throws Exception {
        // With these arguments the 13800000003 account has no nickname on the server, so a
        // successful login goes to profile setup.
        server = AppDriver.server("\"nickname\": \"Cindy\"", "\"nickname\": null");
        startApp();
        LoginActivity login = driver.waitFor(LoginActivity.class, 8000);
        enterPhoneAndCode(login, "13800000003");
        login.findViewById(R.id.login).performClick();
        assertNotNull(driver.waitFor(LoginUserInfoActivity.class, 8000));
    }

    private void enterPhoneAndCode(LoginActivity login, String mobile) {
        ((EditText) login.findViewById(R.id.et_phone)).setText(mobile);
        login.findViewById(R.id.tv_get_code).performClick();
        // The wait is not asserted; if no code arrives within 3 s, the code field is set to null.
        driver.runUntil(() -> server.authCode(mobile) != null, 3000);
        ((EditText) login.findViewById(R.id.et_code)).setText(server.authCode(mobile));
    }

    /** Logs the account in on another device, as that device's app would. */
    private void loginElsewhere(String mobile, String deviceName) throws Exception {
        // Requests an SMS code over HTTP, then posts the login with a different deviceid and
        // device_name, as that other device's app would. Both responses are closed unread.
        OkHttpClient client = new OkHttpClient();
        client.newCall(new Request.Builder().url(server.url() + "/api/members/login/authcode?type=sms&mobile=" + mobile).build())
                .execute().close();
        JSONObject body = new JSONObject().put("jid", "").put("mobile", mobile).put("cksn", server.authCode(mobile))
                .put("deviceid", "other-device").put("device_name", deviceName).put("umeng", "");
        client.newCall(new Request.Builder().url(server.url() + "/api/members/login/loginjid")
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()).execute().close();
    }
}
