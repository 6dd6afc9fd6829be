package com.lorvelix.edu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.network.result.LoginResult;
import com.lorvelix.network.http.Signature4OkHttpClient;
import com.lorvelix.prefs.ConfigPrefs;
import com.lorvelix.utils.SystemTool;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Drives the app under Robolectric the way Android would: the main looper runs in step with real
 * time (so network answers arrive), and each activity that the one in front starts is created and
 * brought to the front, while finished ones are destroyed.
 */
public class AppDriver {
    private static LocalServer server;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** How the user answers the permission dialogs that the app opens. */
    public boolean grantRequests = true;

    /** Starts a fresh local server (its seed data only) and points the app at it. */
    public static LocalServer server() {
        return server(LocalServer.DEFAULT_DATA);
    }

    /** The same with another data file. */
    public static LocalServer server(String dataFile) {
        if (server != null) {
            server.stop();
        }
        try {
            server = LocalServer.start(Integer.getInteger("start.port", 0), dataFile);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("lorvelix.server", server.url());
        return server;
    }

    /** The same with the seed data, one text in it replaced. */
    public static LocalServer server(String seedText, String replacement) throws IOException {
        String data = new String(Files.readAllBytes(Paths.get(LocalServer.DEFAULT_DATA)), StandardCharsets.UTF_8)
                .replace(seedText, replacement);
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        return server(file.getPath());
    }

    /**
     * Signs the user of this phone in on the local server as LoginActivity does (auth code, then
     * loginjid) and keeps the session as the app does, with the device id that the splash stores.
     */
    public static LoginResult signIn(String mobile) throws Exception {
        if (TextUtils.isEmpty(SystemTool.getPhoneIMEILocal())) {
            ConfigPrefs.getInstance().write("uuid", SystemTool.generateRandomUUID());
        }
        OkHttpClient client = new OkHttpClient();
        client.newCall(new Request.Builder().url(server.url() + "/api/members/login/authcode?type=sms&mobile=" + mobile).build())
                .execute().close();
        JSONObject body = new JSONObject().put("jid", "").put("mobile", mobile).put("cksn", server.authCode(mobile))
                .put("deviceid", SystemTool.getPhoneIMEILocal()).put("device_name", Build.MODEL).put("umeng", "");
        try (Response response = client.newCall(new Request.Builder().url(server.url() + "/api/members/login/loginjid")
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()).execute()) {
            LoginResult result = new Gson().fromJson(response.body().string(), LoginResult.class);
            DataCenter.getInstance().saveByLoginResult(result);
            Signature4OkHttpClient.init(result.loginInfo.jid, result.loginInfo.pwd);
            return result;
        }
    }

    /** Grants what the manifest asks for, as a user who accepts every dialog would. */
    public static void grantAllPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    public <T extends Activity> T start(Class<T> type, Intent intent) {
        if (Camera.getNumberOfCameras() == 0) {
            // the device has a front camera, which the live class checks for and opens
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(0, front);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(controller);
        return controller.get();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the app for ms of real and looper time, following the activities it starts. */
    public void run(long ms) {
        runUntil(() -> false, ms);
    }

    /** Runs until done is true (checked on every step) or ms have passed; returns done. */
    public boolean runUntil(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return done.getAsBoolean();
    }

    /** Runs until the activity in front is of the given type. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> type, long ms) {
        runUntil(() -> type.isInstance(current()), ms);
        return type.isInstance(current()) ? (T) current() : null;
    }

    private void follow() {
        Activity top = current();
        if (top == null) {
            return;
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            answerPermissions(top, next);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next != null && next.getComponent() != null) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    for (ActivityController<? extends Activity> c : stack) {
                        c.get().finish();
                    }
                }
                stack.get(stack.size() - 1).pause().stop();
                start(type, next);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                if (i == stack.size() - 1) {
                    c.pause();
                }
                c.stop().destroy();
                stack.remove(i);
                if (i == stack.size() && i > 0) {
                    stack.get(i - 1).restart().resume();
                }
            }
        }
    }

    /** Answers Android's permission dialog as the user would, through the activity's result. */
    private void answerPermissions(Activity activity, Intent request) {
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        if (grantRequests) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        java.util.Arrays.fill(results, grantRequests ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** The texts shown on the screen in front and in its dialog, one per line. */
    public static String visibleTexts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
