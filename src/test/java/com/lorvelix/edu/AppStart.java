package com.lorvelix.edu;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The README's start: launches an activity (the launcher, or -Dstart.activity with -Dstart.extras
 * "key=value,..." as string extras, as Android's activity manager would) with the local server up
 * (and, with -Dstart.login=phone, a saved login of that user on the device),
 * runs the app (on a device with a front camera) for -Dstart.seconds and, for each screen it reaches, prints the activity and its
 * visible texts and writes a PNG picture of it to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final File out = new File("target/start");
    private int shots;

    @Test
    public void start() throws Exception {
        AppDriver.server();
        AppDriver.grantAllPermissions();
        if (System.getProperty("start.login") != null) {
            AppDriver.signIn(System.getProperty("start.login"));
        }
        out.mkdirs();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(),
                System.getProperty("start.activity", "com.lorvelix.edu.ui.activity.SplashActivity")));
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        AppDriver driver = new AppDriver();
        driver.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 8);
        StringBuilder report = new StringBuilder();
        Activity shown = null;
        String texts = null;
        while (System.currentTimeMillis() < end) {
            Activity now = driver.current();
            if (now != shown) {
                report.append(texts == null ? "" : texts);
                shots++;
                shown = now;
            }
            texts = show(now);
            driver.runUntil(() -> driver.current() != now, 500);
        }
        report.append(texts == null ? "" : texts);
        System.out.println(report);
        Files.write(new File(out, "screens.txt").toPath(), report.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Draws the screen (and its dialog) to target/start and returns what it shows. */
    private String show(Activity activity) throws IOException {
        String name = shots + "-" + activity.getClass().getSimpleName();
        String texts = "== " + activity.getClass().getName() + "\n" + AppDriver.visibleTexts(activity.getWindow().getDecorView())
                + picture(activity.getWindow().getDecorView(), name);
        Dialog dialog = AppDriver.shownDialog();
        if (dialog != null) {
            texts += "-- dialog\n" + AppDriver.visibleTexts(dialog.getWindow().getDecorView())
                    + picture(dialog.getWindow().getDecorView(), name + "-dialog");
        }
        return texts;
    }

    private String picture(View view, String file) throws IOException {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return "";
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(new File(out, file + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return "picture: " + new File(out, file + ".png") + "\n";
    }
}
