/*
 * Covers first-run profile setup. A signed-in account without a nickname lands on
 * LoginUserInfoActivity. Nickname validation runs there, and each account's state decides which
 * notice follows. The avatar path covers picking a photo, cropping it, choosing a hat and
 * uploading. NATIVE graphics make bitmaps really compress, decode and draw, so pixels can be
 * checked. nameLeadsTo serves the nickname test, and pickPhoto answers the pending gallery
 * request.
 */
package com.lorvelix.edu.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.lorvelix.edu.AppDriver;
import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.ui.activity.ClassInfoActivity;
import com.lorvelix.edu.ui.activity.LoginHeadImgActivity;
import com.lorvelix.edu.ui.activity.LoginUserInfoActivity;
import com.lorvelix.edu.ui.activity.NoClassActivity;
import com.lorvelix.edu.ui.activity.NoCourseActivity;
import com.lorvelix.edu.ui.activity.SplashActivity;
import com.lorvelix.edu.ui.activity.StudentReadyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import localserver.LocalServer;

/** First-run profile: the nickname with the class notice it leads to, and the avatar with its hat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileSetupTest {
    private LocalServer server;
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.server();
        AppDriver.grantAllPermissions();
        DataCenter.getInstance().removeAll();
        driver = new AppDriver();
    }

    /** Types the name and taps next step; returns the texts of the notice it leads to, whose OK goes on to the student home. */
    private String nameLeadsTo(Class<? extends Activity> notice, String name, int okButton) {
        // The notice's texts are read before its OK is tapped, because the tap moves on to the
        // student home.
        LoginUserInfoActivity form = driver.waitFor(LoginUserInfoActivity.class, 8000);
        ((EditText) form.findViewById(R.id.et_child_name)).setText(name);
        form.findViewById(R.id.button_next_step).performClick();
        Activity shown = driver.waitFor(notice, 8000);
        assertNotNull(shown);
        String texts = AppDriver.visibleTexts(shown.getWindow().getDecorView());
        shown.findViewById(okButton).performClick();
        assertNotNull(driver.waitFor(StudentReadyActivity.class, 8000));
        return texts;
    }

    @Test
    public void nicknameLeadsToTheClassNotice() throws Exception {
        // This account is jid 20002 on the server, which stores the accepted name.
        AppDriver.signIn("13800000009");
        driver.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        LoginUserInfoActivity form = driver.waitFor(LoginUserInfoActivity.class, 8000);
        ((EditText) form.findViewById(R.id.et_child_name)).setText("Tom1");
        form.findViewById(R.id.button_next_step).performClick();
        assertTrue(AppDriver.visibleTexts(AppDriver.shownDialog().getWindow().getDecorView()).contains("请输入不超过10个的汉字或者字母"));
        AppDriver.shownDialog().dismiss();
        nameLeadsTo(NoCourseActivity.class, "汤姆", R.id.button_tips_ok);
        assertEquals("汤姆", server.user("20002").get("nickname").getAsString());

        // Bob's account has a course but no class, so its notice names him and says a class is
        // being assigned.
        AppDriver.signIn("13800000002");
        driver.start(LoginUserInfoActivity.class, new Intent());
        String texts = nameLeadsTo(NoClassActivity.class, "Bobby", R.id.button_ok);
        assertTrue(texts, texts.contains("Bobby\n课程已购买，正在为你分配班级"));

        AppDriver.signIn("13800000001");
        driver.start(LoginUserInfoActivity.class, new Intent());
        texts = nameLeadsTo(ClassInfoActivity.class, "Alice", R.id.button_ok);
        assertTrue(texts, texts.contains("Ms. Wang"));
        assertTrue(texts, texts.contains("MW1001"));
        // (?s) lets the dots cross lines; the lesson-time line must read a weekday character
        // followed by HH:MM.
        assertTrue(texts, texts.matches("(?s).*上课时间\n周[一二三四五六日] \\d\\d:\\d\\d .*"));
    }

    /** The gallery's answer to ACTION_PICK: a photo of one colour, written as a PNG file. */
    private void pickPhoto(Activity activity, int colour) throws Exception {
        // Fails if no pick request is pending. Answers it with a 400×300 PNG of one colour written
        // to the cache dir, returned as a file URI.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = new File(activity.getCacheDir(), "photo" + colour + ".png");
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(png)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    @Test
    public void avatarIsPickedCroppedWithHatAndUploaded() throws Exception {
        AppDriver.signIn("13800000009");
        driver.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        LoginUserInfoActivity form = driver.waitFor(LoginUserInfoActivity.class, 8000);
        ((EditText) form.findViewById(R.id.et_child_name)).setText("Lily");
        form.findViewById(R.id.iv_select_head_img).performClick();
        pickPhoto(form, Color.RED);
        LoginHeadImgActivity crop = driver.waitFor(LoginHeadImgActivity.class, 5000);

        // "Select again" picks another photo; the new crop screen still knows where to go back to.
        crop.findViewById(R.id.button_select_again).performClick();
        pickPhoto(crop, Color.BLUE);
        // The second pick opens a new crop activity, told apart from the first by identity.
        driver.runUntil(() -> driver.current() != crop && driver.current() instanceof LoginHeadImgActivity, 5000);
        LoginHeadImgActivity again = (LoginHeadImgActivity) driver.current();
        driver.run(1000);
        // Two taps on the right arrow select the dark-blue hat that the later assertions expect.
        again.findViewById(R.id.iv_hat_right).performClick();
        again.findViewById(R.id.iv_hat_right).performClick();
        again.findViewById(R.id.button_next_step).performClick();

        // A new LoginUserInfoActivity instance, not the original form, carries the name, the
        // avatar key and the cropped image path as extras.
        assertTrue(driver.runUntil(() -> driver.current() instanceof LoginUserInfoActivity && driver.current() != form, 10000));
        LoginUserInfoActivity back = (LoginUserInfoActivity) driver.current();
        assertEquals("Lily", ((EditText) back.findViewById(R.id.et_child_name)).getText().toString());
        String avatar = back.getIntent().getStringExtra("avatar");
        Bitmap cropped = BitmapFactory.decodeFile(back.getIntent().getStringExtra("imagePath"));
        // A blue centre shows the second photo was used, and equal sides show the 400×300 photo
        // was cropped square.
        assertEquals(Color.BLUE, cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2));
        assertEquals(cropped.getWidth(), cropped.getHeight());
        // The uploaded bytes stored under the avatar key must equal the cropped file.
        assertArrayEquals(Files.readAllBytes(new File(back.getIntent().getStringExtra("imagePath")).toPath()), server.upload(avatar));
        driver.run(500);
        ImageView head = back.findViewById(R.id.iv_head);
        // The head view is drawn into a bitmap so that what is shown can be checked: blue at the
        // centre and transparent at corner pixel (2, 2).
        Bitmap shown = Bitmap.createBitmap(head.getWidth(), head.getHeight(), Bitmap.Config.ARGB_8888);
        head.draw(new Canvas(shown));
        assertEquals(Color.BLUE, shown.getPixel(head.getWidth() / 2, head.getHeight() / 2));
        assertEquals(0, Color.alpha(shown.getPixel(2, 2))); // the head is round
        assertEquals(R.mipmap.login_hat_icon_darkblue, shadowOf(((ImageView) back.findViewById(R.id.hat_icon)).getDrawable()).getCreatedFromResId());

        // The next step saves the profile; the server must hold the avatar key, the hat and the
        // nickname.
        back.findViewById(R.id.button_next_step).performClick();
        assertNotNull(driver.waitFor(NoCourseActivity.class, 8000));
        JsonObject user = server.user("20002");
        assertEquals(avatar, user.get("avatar").getAsString());
        assertEquals("hat_darkblue", user.get("avatar_cap").getAsString());
        assertEquals("Lily", user.get("nickname").getAsString());
        driver.run(6000); // the crop screen's loading check runs on the wall clock
        assertNull(ShadowToast.getTextOfLatestToast()); // no "try again" after the upload went through
    }
}
