/*
 * Runs the student's home against a LocalServer under Robolectric. Each test starts from an
 * emptied DataCenter, a fresh server from AppDriver and all permissions granted. The home helper
 * signs a phone number in, starts at SplashActivity and returns StudentReadyActivity once its
 * lesson list has items and a dialog shows. Tests then read the window's visible texts, click
 * views or dialog buttons, move the main looper's clock with idle, and check screens, toasts,
 * started intents, files and cache. Tests that need other server data build it with data and start
 * a server on it before calling home.
 */
package com.lorvelix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.models.OnlineDurationInfo;
import com.lorvelix.edu.ui.activity.OtherActivity;
import com.lorvelix.edu.ui.activity.OtherInfoActivity;
import com.lorvelix.edu.ui.activity.SplashActivity;
import com.lorvelix.edu.ui.activity.StudentClassActivity;
import com.lorvelix.edu.ui.activity.StudentReadyActivity;
import com.lorvelix.edu.ui.tool.DownloadManager;
import com.lorvelix.edu.ui.view.FrameImageView;
import com.lorvelix.edu.utils.AnimationUtil;
import com.lorvelix.utils.CacheDAO;
import com.lorvelix.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Consumer;

import localserver.LocalServer;

/** The student's home (StudentReadyActivity) from login, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class StudentHomeTest {
    /**
     * JUnit makes a new instance of the class for each test, so each test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Set in setUp; the forced-update test replaces it with the server started on its edited data,
     * so that its stop() reaches the running server.
     */
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Emptied before the server starts, so the test begins without stored data left by an
        // earlier test.
        DataCenter.getInstance().removeAll();
        server = AppDriver.server();
        AppDriver.grantAllPermissions();
    }

    /** Signs the phone's user in, starts the app and waits for the home's list and its update dialog. */
    private StudentReadyActivity home(String phone) throws Exception {
        // Signing in before the start sends the splash on to the home; without it the app ends at
        // LoginActivity, as StartTest checks.
        AppDriver.signIn(phone);
        driver.start(SplashActivity.class, new Intent());
        StudentReadyActivity home = driver.waitFor(StudentReadyActivity.class, 10000);
        assertNotNull(home);
        RecyclerView list = home.findViewById(R.id.left_list);
        // Both must hold within 8 s: the list fills from the server's lessons, and the dialog is
        // the one later tests click through. A false result fails the test here rather than in a
        // later step.
        assertTrue(driver.runUntil(() -> list.getChildCount() > 0 && AppDriver.shownDialog() != null, 8000));
        return home;
    }

    /**
     * The assertions below match texts in layout order with each text ended by a newline, so one
     * contains call checks a whole card at once.
     */
    private static String texts(StudentReadyActivity home) {
        return AppDriver.visibleTexts(home.getWindow().getDecorView());
    }

    /**
     * getChildAt counts attached child views, so a position equals the adapter position only while
     * the list has not scrolled.
     */
    private static View item(StudentReadyActivity home, int position) {
        return ((RecyclerView) home.findViewById(R.id.left_list)).getChildAt(position);
    }

    /** The seed data with some edits, as a data file for the local server. */
    private static String data(Consumer<JsonObject> edit) throws Exception {
        // Reads the seed file at LocalServer.DEFAULT_DATA as UTF-8 into a JsonObject, which the
        // edit then changes in place.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(LocalServer.DEFAULT_DATA)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(data);
        // Each call writes a new temp file that is deleted when the JVM exits, so the seed file
        // itself never changes; the returned path is what AppDriver.server takes.
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static void idle(Duration duration) {
        // Moves the main looper's clock on by the duration and runs each task that falls due by
        // then, so minutes of timers pass at once.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void myLessonsShowStarsAndTheNextLesson() throws Exception {
        StudentReadyActivity home = home("13800000001");
        String texts = texts(home);
        // Phone 13800000001 has a class. Lessons 1 and 2 show their review button and stars 3 and
        // 0, and lesson 3 shows neither. The panel shows the teacher and a countdown to Lesson 3
        // of 0 days, 0 hours and a minute count starting with 1.
        assertTrue(texts, texts.contains("Lesson 1\nA1\n去复习\nGreetings\n3\nLesson 2\nA1\n去复习\nFamily members\n0\n"
                + "Lesson 3\nA1\nRed, blue and green\n"));
        assertTrue(texts, texts.contains("MW1001\n") && texts.contains("Ms. Wang\n距离Lesson3上课还有\n0  天  0  时  1"));
        // The third item is the coming lesson; clicking it must leave the home current after 500
        // ms.
        item(home, 2).performClick();
        driver.run(500);
        assertEquals(home, driver.current());
    }

    @Test
    public void aBoughtCourseWithoutClassShowsItsWaresReadOnly() throws Exception {
        StudentReadyActivity home = home("13800000002");
        String texts = texts(home);
        // Phone 13800000002 has bought a course but has no class, so its wares are listed without
        // review buttons or stars.
        assertTrue(texts, texts.contains("Lesson 1\nA2\nClassroom things\nLesson 2\nA2\nGames and toys\n"));
        // Read-only is checked as the first item having no click listener at all.
        assertFalse(item(home, 0).hasOnClickListeners());
    }

    @Test
    public void withNeitherTheTrialCardsAreShown() throws Exception {
        StudentReadyActivity home = home("13800000003");
        String texts = texts(home);
        // Phone 13800000003 has neither a course nor a class, so the trial-course cards are shown
        // instead.
        assertTrue(texts, texts.contains("体验课程\nLevel 1\n4-6岁 零基础\n认识字母和颜色\n"));
    }

    @Test
    public void tenMinutesBeforeTheLessonTheHomeEntersTheClassOnItsOwn() throws Exception {
        home("13800000001");
        // Six minutes of looper time bring the lesson within ten minutes of its start. The home
        // then shows the auto-entry toast and opens the class by itself.
        idle(Duration.ofMinutes(6));
        assertTrue(ShadowToast.showedToast("距离上课还有十分钟，自动进入"));
        StudentClassActivity room = driver.waitFor(StudentClassActivity.class, 10000);
        assertNotNull(room);
        // The class must be entered with the lesson's final room id, which is 5003 in the seed
        // data.
        assertEquals("5003", room.getIntent().getStringExtra(StudentClassActivity.EXTRA_FINAL_ROOM_ID));
    }

    @Test
    public void afterTheClassWindowTheHomeRefreshes() throws Exception {
        AppDriver.signIn("13800000001");
        // back from the class: no entry on its own
        StudentReadyActivity home = driver.start(StudentReadyActivity.class,
                new Intent().putExtra(StudentReadyActivity.EXTRA_INTENT_CLASS, 1));
        View panel = home.findViewById(R.id.right_content);
        TextView lesson = panel.findViewById(R.id.tv_lesson_tip);
        TextView timeLeft = panel.findViewById(R.id.tv_count_down);
        // Waits until the panel has loaded the lesson and is counting down before the clock is
        // moved.
        assertTrue(driver.runUntil(() -> lesson.getText().toString().equals("距离Lesson3上课还有"), 8000));
        // Thirty minutes take the clock past the lesson's start, so the tip shows only Lesson3 and
        // the countdown field shows the in-class text.
        idle(Duration.ofMinutes(30));
        assertEquals("Lesson3 上课中", lesson.getText() + " " + timeLeft.getText());
        // each GET the server answers first looks up its uploads under its lock: held, the refresh waits
        // for its answer and its loading animation stays
        synchronized (server) {
            FrameImageView loading = null;
            // Takes at most 31 × 120 steps of 500 ms, or 62 minutes of looper time, until
            // H5PageBase.find returns the loading view the refresh shows while its request waits
            // on the held lock.
            for (int i = 0; i < 31 * 120 && (loading = H5PageBase.find(home.getWindow().getDecorView(), FrameImageView.class)) == null; i++) {
                idle(Duration.ofMillis(500));
            }
            // it shows one frame after another, every 33 ms
            int frame = loading.mCurIndex;
            // Five frame durations advance exactly five frames, and the index wraps at the array
            // length. With 20 frames and index 17, for example, it becomes (17 + 5) % 20 = 2.
            idle(Duration.ofMillis(5 * FrameImageView.FrameHolder.DEFAULT_DURATION));
            assertEquals((frame + 5) % AnimationUtil.LOADING_ANIM_ARR.length, loading.mCurIndex);
        }
        // the server still has the lesson ahead, so the refreshed panel counts down again
        assertTrue(driver.runUntil(() -> lesson.getText().toString().equals("距离Lesson3上课还有"), 8000));
        // The refresh keeps the home open instead of moving to another screen.
        assertEquals(home, driver.current());
    }

    @Test
    public void anUpdateIsDownloadedAndHandedToTheInstallerThroughTheFileProvider() throws Exception {
        StudentReadyActivity home = home("13800000001");
        // Without the gift_mode edit used in the forced-update test, the gift icon stays
        // INVISIBLE.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.iv_gift).getVisibility());
        ((AlertDialog) AppDriver.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = null;
        // Loops up to 100 rounds, each 100 ms of looper time plus a real 50 ms sleep, until an
        // activity start is recorded. The real sleep lets work off the main thread move on between
        // idles.
        for (int i = 0; i < 100 && install == null; i++) {
            idle(Duration.ofMillis(100));
            Thread.sleep(50);
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(install);
        // The latest dialog is the download's progress dialog, which must have reached 100 and
        // been dismissed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is saved under the app root's StarEnglish/apk as pa_3.2.apk and handed over as a
        // content URI of the app's file provider.
        assertEquals("content://com.lorvelix.edu.fileprovider/external_files/StarEnglish/apk/pa_3.2.apk", install.getData().toString());
        // The read grant is what lets the installer open that content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The saved file must hold exactly the bytes the local server sent for app/update-3.2.apk.
        assertEquals("Local stand-in file app/update-3.2.apk\n", new String(Files.readAllBytes(
                Paths.get(FileUtils.getAppRootPath("StarEnglish"), "apk/pa_3.2.apk")), StandardCharsets.UTF_8));
    }

    @Test
    public void anUpdateWhoseFileIsMissingIsReportedAsFailed() throws Exception {
        // Points the app's download_url at a path the local server has no file for, so the
        // download ends in the failure toast.
        AppDriver.server(data(d -> d.getAsJsonObject("app").addProperty("download_url", "http://media-bucket.example/app/update")));
        home("13800000001");
        ((AlertDialog) AppDriver.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.runUntil(() -> ShadowToast.showedToast("下载失败，请稍后重试"), 8000));
    }

    @Test
    public void aForcedUpdateBlocksTheClassAndAFailedDownloadClosesTheHome() throws Exception {
        server = AppDriver.server(data(d -> {
            d.getAsJsonObject("app").addProperty("force_upgrade", 1);
            d.getAsJsonObject("app").addProperty("gift_mode", 1);
        }));
        StudentReadyActivity home = home("13800000001");
        AlertDialog dialog = (AlertDialog) AppDriver.shownDialog();
        // A forced update hides the negative button, leaving the dialog with no way to dismiss it.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_gift).getVisibility());
        // Clicking tv_post_live must leave the home current after 2 s, because the forced update
        // blocks the class.
        home.findViewById(R.id.tv_post_live).performClick();
        driver.run(2000);
        assertEquals(home, driver.current());
        // With the server stopped the download fails. Under a forced update the home then finishes
        // and shows the failure toast.
        server.stop();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.runUntil(home::isFinishing, 8000));
        assertTrue(ShadowToast.showedToast("下载失败，请稍后重试"));
    }

    @Test
    public void theAvatarAndSettingsOpenTheirScreensAndOldCoursewareIsCleared() throws Exception {
        File root = new File(DownloadManager.getResRootPath());
        // Creates three finished wares, each with a done.ini and last modified at
        // 1_600_000_000_000 ms plus 0, 1000 and 2000 ms, so ware2 is the newest.
        for (int i = 0; i < 3; i++) {
            File ware = new File(root, "ware" + i);
            assertTrue(ware.mkdirs() && new File(ware, "done.ini").createNewFile());
            ware.setLastModified(1_600_000_000_000L + i * 1000L);
        }
        StudentReadyActivity home = home("13800000001");
        // Starting the home clears old courseware until only the newest, ware2, is left.
        assertTrue(driver.runUntil(() -> root.list().length == 1, 3000));
        assertTrue(new File(root, "ware2").isDirectory());
        home.findViewById(R.id.iv_avatar).performClick();
        // Closing the avatar's screen must bring back the same home instance.
        driver.waitFor(OtherInfoActivity.class, 3000).finish();
        assertEquals(home, driver.waitFor(StudentReadyActivity.class, 3000));
        home.findViewById(R.id.iv_seting).performClick();
        assertNotNull(driver.waitFor(OtherActivity.class, 3000));
    }

    @Test
    public void onlineTimeOfTheClassIsKeptWhenItsFinalRoomIdDiffers() throws Exception {
        // Gives rooms[2] the final room id 9003, the id the cached entry below carries.
        AppDriver.server(data(d -> d.getAsJsonArray("rooms").get(2).getAsJsonObject().addProperty("final_room_id", "9003")));
        // as the class room saved it under its final room id
        CacheDAO.getInstance().saveCache("student_online_time_cache", new OnlineDurationInfo("10001", 600000, "9003"));
        home("13800000001");
        // Gives the home 1.5 s to go through the cached online time after it loads.
        driver.run(1500);
        OnlineDurationInfo cached = CacheDAO.getInstance().getCache("student_online_time_cache", OnlineDurationInfo.class);
        // The entry must keep its room id 9003 and its 600000 ms, that is 10 minutes, rather than
        // being dropped.
        assertEquals("9003 600000", cached.roomId + " " + cached.duration);
    }
}
