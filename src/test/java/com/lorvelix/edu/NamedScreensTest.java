/*
 * Robolectric tests that start screens and parts directly, rather than through a normal app flow,
 * and check what they show or send. setUp clears the shared DataCenter and the stub live server,
 * then takes the local server so tests can read the reports and data it received. A test signs in
 * where it needs a user and starts an activity with the driver. It then waits, with time limits in
 * milliseconds, on visible text, stub membership, drawn pixels or server reports. shows() reads
 * the visible text of whichever activity the driver has current at that moment.
 */
package com.lorvelix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.live.LiveStateReport;
import com.lorvelix.edu.live.impl.TCLiveEngine;
import com.lorvelix.edu.models.StudentInfo;
import com.lorvelix.edu.ui.activity.ClassActivityTest;
import com.lorvelix.edu.ui.activity.OtherExperienceActivity;
import com.lorvelix.edu.ui.activity.ReviewActivity;
import com.lorvelix.edu.ui.activity.StudentReadyActivity;
import com.lorvelix.edu.ui.activity.TeacherReadyActivity;
import com.lorvelix.edu.ui.activity.TestDoodleActivity;
import com.lorvelix.edu.ui.fragment.StudentDetailFragment;
import com.lorvelix.edu.ui.tool.ReportHelper;
import com.lorvelix.edu.ui.view.doodle.DoodlePaintView;
import com.tencent.ilivesdk.ILiveStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;

/** The screens and parts that only Android's activity manager (or a host) starts in this version. */
@RunWith(RobolectricTestRunner.class)
public class NamedScreensTest {

    /**
     * Replaced in every setUp; the report test reads what the app posted to it.
     */
    private LocalServer server;
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        // DataCenter is a singleton, so sign-in, room and roster data would otherwise carry over
        // from an earlier test.
        DataCenter.getInstance().removeAll();
        // Empties the stub's logins, room members and received messages, so the counts asserted
        // below start from nothing.
        ILiveStubServer.reset();
        server = AppDriver.server();
        AppDriver.grantAllPermissions();
    }

    /**
     * True only when every given text is a substring of the current screen's visible text, so
     * "学生：2" would also match "学生：20". With no arguments it returns true.
     */
    private boolean shows(String... texts) {
        String shown = AppDriver.visibleTexts(driver.current().getWindow().getDecorView());
        for (String text : texts) {
            if (!shown.contains(text)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void teacherHomeShowsLessonsAndWithoutARoomTheCourses() throws Exception {
        AppDriver.signIn("13900000001");
        TeacherReadyActivity home = driver.start(TeacherReadyActivity.class, new Intent());
        // With room info present, the home shows the teacher and each class with its lesson or
        // student count.
        assertTrue(driver.runUntil(() -> shows("Ms. Wang", "班级:MW1001", "课程：Lesson3", "班级:MW1002", "学生：2"), 5000));

        // Dropping the room and rebinding the same activity switches it to the course list. The
        // second start then checks that a new home, which finds roomInfo still null, draws the
        // same list.
        DataCenter.getInstance().roomInfo = null;
        // the same list goes over to the courses
        home.bindContentData();
        assertTrue(driver.runUntil(() -> shows("请等待为你排课", "Lv.1", "Lesson 4", "At the zoo", "Lv.2", "Classroom things"), 5000));
        driver.start(TeacherReadyActivity.class, new Intent());
        assertTrue(driver.runUntil(() -> shows("请等待为你排课", "Lv.1", "Lesson 4", "At the zoo", "Lv.2", "Classroom things"), 5000));
    }

    @Test
    public void liveBenchLogsInCreatesTheRoomInvitesAndSends() {
        ClassActivityTest bench = driver.start(ClassActivityTest.class, new Intent());
        // Clicks before the stub login completes would test login timing instead of the bench.
        assertTrue(driver.runUntil(ILiveStubServer::isLogin, 3000));
        // before the room exists a send fails, and the bench stays up
        bench.findViewById(R.id.send_other).performClick();
        // Gives the failed send time to be handled; the clicks below use the same bench object, so
        // it must still be running.
        driver.run(200);
        bench.findViewById(R.id.create).performClick();
        // The bench creates room 20001 and is itself its first member, under id 20001.
        assertTrue(driver.runUntil(() -> ILiveStubServer.members(20001).contains("20001"), 3000));
        // A second member is needed so the invite and both messages have someone to receive them.
        ILiveStubServer.join("20002", 20001, false, false);
        bench.findViewById(R.id.invite).performClick();
        bench.findViewById(R.id.send_txt).performClick();
        bench.findViewById(R.id.send_other).performClick();
        // Received in click order: the invite as a custom command, then the text, then the "other"
        // message.
        assertTrue(driver.runUntil(() -> ILiveStubServer.received("20002").size() == 3, 3000));
        List<ILiveStubServer.Msg> got = ILiveStubServer.received("20002");
        assertEquals(1795, got.get(0).cmd);
        assertEquals("HELLO WORLD", got.get(1).text);
        assertEquals("other", got.get(2).kind);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void doodleBenchMirrorsTheStroke() {
        TestDoodleActivity bench = driver.start(TestDoodleActivity.class, new Intent());
        DoodlePaintView from = bench.findViewById(R.id.pv_from);
        DoodlePaintView to = bench.findViewById(R.id.pv_to);
        // Every event shares down time t, and event times rise with x, so the stroke is one
        // gesture.
        long t = SystemClock.uptimeMillis();
        // A horizontal stroke on y = 100: down at x 40, moves at 60, 80 … 280, up at 300.
        from.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 100, 0));
        for (int x = 60; x < 300; x += 20) {
            from.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        from.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 300, 100, 0));
        // Sized to the mirror view. It is erased before each redraw so pixels from an earlier poll
        // can't satisfy the check.
        Bitmap mirror = Bitmap.createBitmap(to.getWidth(), to.getHeight(), Bitmap.Config.ARGB_8888);
        assertTrue(driver.runUntil(() -> {
            mirror.eraseColor(Color.TRANSPARENT);
            to.doDraw(new Canvas(mirror));
            // x 160 lies on the mirrored stroke, which must be red in the receiving view.
            return mirror.getPixel(160, 100) == Color.RED;
        }, 3000));
        // Far below the stroke the bitmap stays transparent, which is 0.
        assertEquals(0, mirror.getPixel(160, 200));
    }

    @Test
    public void experienceCentreOpensTheTrialWares() throws Exception {
        AppDriver.signIn("13800000003");
        OtherExperienceActivity centre = driver.start(OtherExperienceActivity.class, new Intent());
        View exp = centre.findViewById(R.id.btn_enjoy_exp);
        // The buttons get their listeners only once the centre has loaded its data, so clicking
        // earlier would do nothing.
        assertTrue(driver.runUntil(exp::hasOnClickListeners, 5000));
        List<String> reviews = new ArrayList<>();
        List<String> experiences = new ArrayList<>();
        // Either trial ware may be the one opened, so each URL form is allowed for both ids.
        for (String id : new String[]{"3901", "3911"}) {
            reviews.add("https://edu.example/web/review/index.html?ware_id=" + id);
            experiences.add("https://edu.example/web/experience/index.html?ware_id=" + id);
        }
        int[] buttons = {R.id.btn_enjoy_exp, R.id.btn_enjoy_video, R.id.btn_enjoy_test};
        List<String> opened = new ArrayList<>();
        // Each button opens a ReviewActivity. It is finished and the centre awaited again before
        // the next click, so waitFor can't return the previous review.
        for (int button : buttons) {
            centre.findViewById(button).performClick();
            ReviewActivity review = driver.waitFor(ReviewActivity.class, 3000);
            assertNotNull(review);
            opened.add(review.getIntent().getStringExtra("reviewUrl"));
            review.finish();
            assertNotNull(driver.waitFor(OtherExperienceActivity.class, 3000));
        }
        assertTrue(opened.get(0), reviews.contains(opened.get(0)));
        assertTrue(opened.get(1), experiences.contains(opened.get(1)));
        // The third button passes a zip name with a 32-digit hex part and a key after "&&&", not a
        // page URL.
        assertTrue(opened.get(2), opened.get(2).matches("ware_3901_[0-9a-f]{32}\\.zip&&&k3901-1a2b3c4d5e"));
    }

    @Test
    public void studentDetailShowsTheRoomRoster() throws Exception {
        AppDriver.signIn("13800000001");
        driver.start(StudentReadyActivity.class, new Intent());
        // The roster the detail fragment reads is filled by the student home; waiting for it keeps
        // the fragment from binding an empty list.
        assertTrue(driver.runUntil(() -> DataCenter.getInstance().studentInfoList != null, 5000));
        // a birthday in another form than yyyy-MM-dd gives no age
        for (StudentInfo student : DataCenter.getInstance().studentInfoList) {
            if ("Dan".equals(student.userInfo.nickName)) {
                student.userInfo.birthday = "2013/02/11";
            }
        }
        // A bare FragmentActivity hosts the fragment. commitNow attaches it at once, and the 300
        // ms run lets its list bind.
        FragmentActivity host = driver.start(FragmentActivity.class, new Intent());
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new StudentDetailFragment()).commitNow();
        driver.run(300);
        // The recycler view that holds one row per student.
        View alice = host.findViewById(R.id.recyclerview_student_detail);
        String shown = AppDriver.visibleTexts(alice);
        // Alice missed room 5002 (ware 3002) and reviewed 5001; Dan came to both
        assertTrue(shown, shown.contains("Alice\n") && shown.contains("Dan\n"));
        // Newlines become spaces so one regex checks both rows in order; \d+ leaves the other
        // numeric columns free.
        assertTrue(shown, shown.replace('\n', ' ').matches(".*Alice \\d+ 1 0 \\d+ 备注 Dan 0 0 0 \\d+ 备注 .*"));
        Map<String, View> rows = new HashMap<>();
        // Rows are keyed by their name text; a row without a name view goes under "", and a later
        // such row replaces it.
        for (int i = 0; i < ((ViewGroup) alice).getChildCount(); i++) {
            View row = ((ViewGroup) alice).getChildAt(i);
            TextView name = row.findViewById(R.id.tv_detail_name);
            rows.put(name == null ? "" : name.getText().toString(), row);
        }
        // the last room's review: Alice missed the room, Dan reviewed it
        assertEquals(R.mipmap.icon_form_wrong, lastReviewMark(rows.get("Alice")));
        assertEquals(R.mipmap.icon_form_right, lastReviewMark(rows.get("Dan")));
        // Tapping Alice's escape cell opens a popup listing lessons; marked() collects the ones
        // drawn in the red colour.
        rows.get("Alice").findViewById(R.id.tv_detail_escape).performClick();
        assertEquals("Lesson 2;", marked(shadowOf(host.getApplication()).getLatestPopupWindow().getContentView()));
    }

    /**
     * Returns the resource id that the mark's bitmap was decoded from, read through Robolectric's
     * shadow. Any drawable other than a BitmapDrawable throws ClassCastException.
     */
    private static int lastReviewMark(View row) {
        ImageView mark = row.findViewById(R.id.iv_detail_last_review);
        return shadowOf(((BitmapDrawable) mark.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    /** The lessons that a roster popup marks red. */
    private static String marked(View view) {
        // A TextView yields its text plus ";" when its colour equals color_ff2352, otherwise "". A
        // group joins its children's results depth first in child order, and any other view yields
        // "".
        if (view instanceof TextView) {
            TextView item = (TextView) view;
            return item.getCurrentTextColor() == item.getResources().getColor(R.color.color_ff2352) ? item.getText() + ";" : "";
        }
        String marked = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            marked += marked(((ViewGroup) view).getChildAt(i));
        }
        return marked;
    }

    @Test
    public void netErrorAndSlowLiveReportsReachTheServer() throws Exception {
        AppDriver.signIn("13800000001");
        // The exception text set here is what the report carries in its data field.
        ReportHelper.getInstance().setException("java.net.SocketTimeoutException: timeout");
        ReportHelper.getInstance().reportNetError();
        // The first report is the net error: type 1, for the signed-in jid 10001.
        assertTrue(driver.runUntil(() -> server.reports().size() == 1, 3000));
        JsonObject error = server.reports().get(0);
        assertEquals("10001", error.get("jid").getAsString());
        assertEquals(1, error.get("type").getAsInt());
        assertTrue(error.get("data").getAsString().contains("SocketTimeoutException"));

        // in a room whose messages are acknowledged at once, then only after a second: a slow network
        ILiveStubServer.join("20001", 5003, true, true);
        // Logs in with the token from sign-in and joins room 5003. subscribe() is what starts each
        // join and send.
        TCLiveEngine.getInstance().doLogin("10001", DataCenter.getInstance().loginInfo.tlsToken, null);
        TCLiveEngine.getInstance().doJoinRoom("2001", "MW1001", "5003", "20001").subscribe();
        driver.run(200);
        TCLiveEngine.getInstance().sendTxtMsg("hello", 5003, 1).subscribe();
        driver.run(200);
        // A one-element array so the listener lambda can record the latest slow-network flag.
        boolean[] slow = {false};
        LiveStateReport.getInstance().handleLiveState(show -> slow[0] = show);
        // 47 refresh periods of prompt acknowledgements must never raise the flag.
        for (int tick = 0; tick < 47; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LiveStateReport.REFRESH_LIVE_STATE_DURATION));
        }
        assertFalse(slow[0]);
        TCLiveEngine.getInstance().sendTxtMsg("hello", 5003, 1).subscribe();
        // A real second passes, so the stub's delayed acknowledgement makes the measured round
        // trip long.
        Thread.sleep(1000);
        driver.run(200);
        // One more refresh period lets the state check see the slow send and set the flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LiveStateReport.REFRESH_LIVE_STATE_DURATION));
        // Stops the periodic check so its ticks can't run on into later tests.
        LiveStateReport.getInstance().cancelReport();
        assertTrue(slow[0]);
        assertTrue(driver.runUntil(() -> server.reports().size() == 2, 3000));
        JsonObject live = server.reports().get(1);
        assertEquals(2, live.get("type").getAsInt());
        java.util.regex.Matcher rtt = java.util.regex.Pattern.compile("\"rtt\":(\\d+)").matcher(live.get("data").getAsString());
        // The live report's data holds "rtt":N, and N must exceed 800 after the one-second wait.
        assertTrue(rtt.find() && Integer.parseInt(rtt.group(1)) > 800);
    }
}
