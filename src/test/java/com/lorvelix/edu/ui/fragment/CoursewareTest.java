/*
 * Robolectric tests that enter the class room as a student and check the lesson's H5 courseware
 * end to end against a LocalServer and the ILiveStubServer. setUp clears shared state, signs in,
 * reads the latest room from the lesson API and joins user 20001 to it. It also gives every media
 * source two seconds and keeps each MediaPlayer created. Each test enters StudentClassActivity
 * through intent extras and usually waits for the WebView's loadDataWithBaseURL. It then checks
 * the ware files on disk, the bridge's javascript: replies, the room's messages, the media players
 * or the doodle board's pixels. Page-to-app calls go in through H5PageBase.js; replies are read
 * back from the last URL the WebView loaded.
 */
package com.lorvelix.edu.ui.fragment;

import static com.lorvelix.edu.H5PageBase.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvelix.edu.AppDriver;
import com.lorvelix.edu.H5PageBase;
import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.models.ApproachInfo;
import com.lorvelix.edu.repository.impl.BaseDataSourceImpl;
import com.lorvelix.edu.ui.activity.BaseClassActivity;
import com.lorvelix.edu.ui.activity.StudentClassActivity;
import com.lorvelix.edu.ui.tool.DownloadManager;
import com.lorvelix.edu.ui.view.doodle.DoodlePaintView;
import com.lorvelix.edu.utils.GZipUtil;
import com.tencent.ilivesdk.ILiveStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The lesson's H5 courseware in the class room: download, decryption, its page and JavaScript bridge, media, review video, doodle board. */
@RunWith(RobolectricTestRunner.class)
public class CoursewareTest {
    /**
     * Local HTTP server for the app's API and the courseware zips; the star count and the base URL
     * are read from it.
     */
    private LocalServer server;
    private final AppDriver driver = new AppDriver();
    private ApproachInfo approach;
    /**
     * Every MediaPlayer created during the test, in order of creation; filled by the create
     * listener set in setUp and searched by player().
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // DataCenter is a singleton, so it is emptied here so that data left by an earlier test is
        // not seen.
        DataCenter.getInstance().removeAll();
        // The stub live server keeps joined users and received messages across tests, so it starts
        // empty each time.
        ILiveStubServer.reset();
        server = AppDriver.server();
        AppDriver.grantAllPermissions();
        AppDriver.signIn("13800000001");
        // the lesson StudentReadyActivity enters: the latest room of /api/edu/class/lesson
        approach = new BaseDataSourceImpl() { }.getService().getStudentLessonData().toBlocking().first().body().latestRoom;
        // User 20001 joins the room id the lesson gives, so the app's broadcasts and the teacher's
        // commands sent below reach it.
        ILiveStubServer.join("20001", Integer.parseInt(approach.finalRoomId), true, true);
        // a device plays any source: each lasts two seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Kept players let tests find a player by its data source and check isPlaying and
        // isLooping.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Enters the room as StudentReadyActivity.goToLive does, through StudentClassActivity.start's extras. */
    private StudentClassActivity enter() {
        // A minute is left on the lesson (60000 ms) so the room does not end while a test runs.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudentClassActivity.class)
                .putExtra(BaseClassActivity.EXTRA_WAREINFO, approach.wareInfo)
                .putExtra(BaseClassActivity.EXTRA_ROOMINFO, approach.roomInfo)
                .putExtra(BaseClassActivity.EXTRA_CLASSINFO, approach.classInfo)
                .putExtra(BaseClassActivity.EXTRA_FINAL_ROOM_ID, approach.finalRoomId)
                .putExtra(BaseClassActivity.EXTRA_TIME_LEFT, 60000L);
        return driver.start(StudentClassActivity.class, intent);
    }

    /**
     * The courseware WebView is the first child of web_view_container; its shadow records what was
     * loaded into it.
     */
    private static ShadowWebView web(StudentClassActivity room) {
        return shadowOf((WebView) ((ViewGroup) room.findViewById(R.id.web_view_container)).getChildAt(0));
    }

    /** Enters and waits until the courseware page is loaded. */
    private StudentClassActivity enterAndLoad() {
        StudentClassActivity room = enter();
        // The page counts as loaded once loadDataWithBaseURL has been called, which happens only
        // after download, unpacking and decryption.
        assertTrue(driver.runUntil(() -> web(room).getLastLoadDataWithBaseURL() != null, 8000));
        return room;
    }

    /**
     * A file inside the unpacked ware's folder, which DownloadManager derives from the download
     * URL.
     */
    private File res(String name) {
        return new File(DownloadManager.getResPath(approach.wareInfo.downloadUrl), name);
    }

    /**
     * Fetches the ware's zip straight from the local server, for its full length and its first
     * half in the resume tests; try-with-resources closes the response.
     */
    private byte[] zip() throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder()
                .url(server.url() + "/courseware/" + approach.wareInfo.downloadUrl).build()).execute()) {
            return r.body().bytes();
        }
    }

    /** The argument of the last javascript:callback('...') handed to the page, or null. */
    private static String answered(StudentClassActivity room, String callback) {
        String url = web(room).getLastLoadedUrl();
        String prefix = "javascript:" + callback + "('";
        return url == null || !url.startsWith(prefix) ? null
                : URLDecoder.decode(url.substring(prefix.length(), url.length() - 2), StandardCharsets.UTF_8);
    }

    /**
     * The first player created for the source wins, so if a source is played twice this returns
     * the older player.
     */
    private MediaPlayer player(String source) {
        for (MediaPlayer p : players) {
            if (DataSource.toDataSource(source).equals(shadowOf(p).getDataSource())) {
                return p;
            }
        }
        return null;
    }

    /**
     * False when no player was ever created for the source.
     */
    private boolean playing(String source) {
        return player(source) != null && player(source).isPlaying();
    }

    /**
     * After the first entry the label still holds lesson number and ware name, but both it and the
     * progress text are hidden. The done.ini marker and the encrypted ware.js.rc4 are in place,
     * and the temp file is gone.
     */
    @Test
    public void downloadsUnpacksAndASecondEntryFindsItReady() throws Exception {
        StudentClassActivity room = enterAndLoad();
        TextView start = room.findViewById(R.id.tv_start);
        TextView progress = room.findViewById(R.id.tv_progress);
        assertEquals("Lesson 3\n" + approach.wareInfo.wareName, start.getText().toString());
        assertEquals(Color.parseColor("#ffa900"), ((ColorDrawable) start.getBackground()).getColor());
        assertEquals("课件正在下载中...100%", progress.getText().toString());
        assertEquals(View.GONE, start.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(res("done.ini").exists());
        assertTrue(res("html/ware.js.rc4").exists());
        assertFalse(new File(DownloadManager.getTempPath(approach.wareInfo.downloadUrl)).exists());

        // The room is finished and the looper run so its teardown is done before the second entry.
        room.finish();
        driver.run(500);
        StudentClassActivity again = enterAndLoad();
        // On the second entry the ware is already unpacked, so no download progress or start label
        // is shown.
        assertEquals(0, ((ProgressBar) again.findViewById(R.id.progress_view)).getProgress());
        assertEquals("", ((TextView) again.findViewById(R.id.tv_start)).getText().toString());
    }

    /**
     * A temp file of 100 zero bytes is taken as a partial download. Its resumed result fails the
     * MD5 check, so the temp is deleted and nothing is unpacked or loaded. The room shows the
     * failure text, which reads "courseware download failed, please exit and re-enter".
     */
    @Test
    public void aResumedDownloadWhoseMd5DoesNotMatchIsDroppedAndTheNextResumesRight() throws Exception {
        File temp = new File(DownloadManager.getTempPath(approach.wareInfo.downloadUrl));
        temp.getParentFile().mkdirs();
        Files.write(temp.toPath(), new byte[100]);
        StudentClassActivity room = enter();
        assertTrue(driver.runUntil(() -> !temp.exists(), 8000));
        driver.run(500);
        assertFalse(res("done.ini").exists());
        assertNull(web(room).getLastLoadDataWithBaseURL());
        assertEquals(View.VISIBLE, room.findViewById(R.id.tv_start).getVisibility());
        assertEquals("课件下载失败，请退出后重新进入", ((TextView) room.findViewById(R.id.tv_progress)).getText().toString());

        // a partial file that is the zip's first half: the rest comes with a Range request
        byte[] zip = zip();
        Files.write(temp.toPath(), Arrays.copyOf(zip, zip.length / 2));
        room.finish();
        driver.run(500);
        // With half of the real zip as temp, the next entry resumes from it and unpacks the ware.
        enterAndLoad();
        assertTrue(res("done.ini").exists());
    }

    /**
     * The download is started directly through DownloadManager with no callback; once it fails and
     * deletes its temp, entering the room still downloads and loads the ware.
     */
    @Test
    public void aFailedDownloadWithoutCallbackLeavesTheWareToTheRoom() throws Exception {
        File temp = new File(DownloadManager.getTempPath(approach.wareInfo.downloadUrl));
        temp.getParentFile().mkdirs();
        Files.write(temp.toPath(), new byte[100]);
        DownloadManager.getInstance().download(approach.wareInfo.downloadUrl);
        assertTrue(driver.runUntil(() -> !temp.exists(), 8000));
        enterAndLoad();
    }

    @Test
    public void aDownloadCutOffAtItsRedirectIsTriedAgainOnTheNextEntry() throws Exception {
        // The server property points to port 1 on loopback, where the connection fails, so the
        // first entry's download cannot reach the server.
        System.setProperty("lorvelix.server", "http://127.0.0.1:1");
        StudentClassActivity room = enter();
        driver.run(1500);
        // The real server is restored before the retry, so only the second entry can succeed.
        System.setProperty("lorvelix.server", server.url());
        room.finish();
        driver.run(500);
        enterAndLoad();
    }

    @Test
    public void aWareThatCannotBeUnpackedIsNotShownAsReady() throws Exception {
        // a file where the ware's folder goes: nothing can be unpacked into it
        File res = new File(DownloadManager.getResPath(approach.wareInfo.downloadUrl));
        res.getParentFile().mkdirs();
        assertTrue(res.createNewFile());
        StudentClassActivity room = enter();
        File temp = new File(DownloadManager.getTempPath(approach.wareInfo.downloadUrl));
        int length = zip().length;
        // Waiting until the temp file has the zip's full length means the download itself
        // succeeded and only unpacking can fail.
        assertTrue(driver.runUntil(() -> temp.length() == length, 8000));
        driver.run(500);
        // The start label stays visible because the ware was never marked ready.
        assertEquals(View.VISIBLE, room.findViewById(R.id.tv_start).getVisibility());
    }

    @Test
    public void aWareTheServerDoesNotHaveShowsTheFailure() {
        // Appending "0" to the download URL names a zip the local server does not serve.
        approach.wareInfo.downloadUrl += "0";
        StudentClassActivity room = enter();
        TextView progress = room.findViewById(R.id.tv_progress);
        assertTrue(driver.runUntil(() -> progress.getText().toString().equals("课件下载失败，请退出后重新进入"), 5000));
    }

    @Test
    public void decryptsTheWareAndLoadsItsIndexWithTheBridge() throws Exception {
        StudentClassActivity room = enterAndLoad();
        ShadowWebView.LoadDataWithBaseURL page = web(room).getLastLoadDataWithBaseURL();
        assertEquals("file://" + DownloadManager.getResPath(approach.wareInfo.downloadUrl) + "/html/", page.baseUrl);
        assertTrue(page.data.contains("<script src=\"ware.js\"></script>"));
        String js = new String(Files.readAllBytes(res("html/ware.js").toPath()), "UTF-8");
        // ware.js is written as plain text beside ware.js.rc4, starting with the ware object and
        // carrying the ware's name.
        assertTrue(js, js.startsWith("var ware = {") && js.contains(approach.wareInfo.wareName));
        // the page says it is ready: once in the room, the app starts it
        js(H5PageBase.web(room), "coursewareLoadFinish");
        assertTrue(driver.runUntil(() -> "{\"action\":\"init\"}".equals(answered(room, "appCallJsMethod")), 5000));
    }

    /**
     * Covers four bridge calls in turn: setStar, getLocalDataByApp, requestDataByApp, and
     * broadcast and unicast to the live room.
     */
    @Test
    public void bridgeAddsStarsAsksTheServerAndSpeaksToTheRoom() throws Exception {
        StudentClassActivity room = enterAndLoad();
        int before = server.stars("10001");
        js(H5PageBase.web(room), "setStar", "3", "page2-quiz");
        // setStar with 3 must raise the server's count for 10001 by exactly three, and the room's
        // star label must then show the new total.
        assertTrue(driver.runUntil(() -> server.stars("10001") == before + 3, 5000));
        TextView stars = room.findViewById(R.id.tv_star_num);
        assertTrue(driver.runUntil(() -> stars.getText().toString().equals(String.valueOf(before + 3)), 3000));

        // The wareinfo key answers the callback onWare with the ware as JSON, including its
        // ware_name.
        js(H5PageBase.web(room), "getLocalDataByApp", "wareinfo", "onWare");
        assertTrue(driver.runUntil(() -> answered(room, "onWare") != null, 1000));
        assertTrue(answered(room, "onWare").contains("\"ware_name\":\"" + approach.wareInfo.wareName + "\""));

        // The local server answers with the method, host, path and body it was sent, so the checks
        // below show that the request was passed through unchanged.
        js(H5PageBase.web(room), "requestDataByApp", "post", "https", "edu.service.example", "/api/edu/h5/answer", "{\"answer\":\"B\"}", "onAnswer");
        assertTrue(driver.runUntil(() -> answered(room, "onAnswer") != null, 5000));
        String answer = answered(room, "onAnswer");
        assertTrue(answer, answer.contains("\"method\":\"POST\"") && answer.contains("\"host\":\"edu.service.example\"")
                && answer.contains("\"path\":\"/api/edu/h5/answer\"") && answer.contains("\"body\":\"{\\\"answer\\\":\\\"B\\\"}\""));

        js(H5PageBase.web(room), "broadcast", "{\"action\":\"page\",\"page\":2}");
        js(H5PageBase.web(room), "unicast", "20001", "{\"action\":\"reply\",\"answer\":\"B\"}");
        // Waits for at least two messages, then takes the last two, expected in call order: the
        // broadcast and then the unicast.
        assertTrue(driver.runUntil(() -> ILiveStubServer.received("20001").size() >= 2, 3000));
        List<ILiveStubServer.Msg> got = ILiveStubServer.received("20001");
        ILiveStubServer.Msg broadcast = got.get(got.size() - 2), unicast = got.get(got.size() - 1);
        // The broadcast goes to the room as a group message and the unicast to the single user,
        // both with command 2049.
        assertTrue(broadcast.group && broadcast.cmd == 2049 && broadcast.destId.equals(approach.finalRoomId));
        assertTrue(!unicast.group && unicast.cmd == 2049 && unicast.text.contains("reply"));
    }

    /**
     * Ware-relative media paths resolve under the ware's folder, while an http URL is played as
     * given.
     */
    @Test
    public void bridgePlaysAndStopsTheWaresMedia() throws Exception {
        StudentClassActivity room = enterAndLoad();
        String dir = DownloadManager.getResPath(approach.wareInfo.downloadUrl) + File.separator;
        js(H5PageBase.web(room), "playAudio", "html/audio/hello.mp3", "onAudioEnd", "0");
        assertTrue(driver.runUntil(() -> playing(dir + "html/audio/hello.mp3"), 2000));
        // Every source lasts two seconds (see setUp), so onAudioEnd is called with an empty string
        // well within the wait.
        assertTrue(driver.runUntil(() -> "".equals(answered(room, "onAudioEnd")), 5000));

        js(H5PageBase.web(room), "playVideo", "html/video/song.mp4", "onVideoEnd", "0", 0);
        js(H5PageBase.web(room), "playBgAudio", "html/audio/bg.mp3", "0");
        js(H5PageBase.web(room), "playAudio", "http://media-bucket.example/audio/word.mp3", "", "1");
        assertTrue(driver.runUntil(() -> playing(dir + "html/video/song.mp4") && playing(dir + "html/audio/bg.mp3")
                && playing("http://media-bucket.example/audio/word.mp3"), 2000));
        // Background audio loops, unlike the other sources.
        assertTrue(player(dir + "html/audio/bg.mp3").isLooping());
        assertTrue(driver.runUntil(() -> room.findViewById(R.id.video_view).getVisibility() == View.VISIBLE, 2000));
        js(H5PageBase.web(room), "stopVideo", "");
        js(H5PageBase.web(room), "stopBgAudio");
        js(H5PageBase.web(room), "stopAudio", "");
        assertTrue(driver.runUntil(() -> room.findViewById(R.id.video_view).getVisibility() == View.GONE, 1000));
        assertFalse(playing(dir + "html/video/song.mp4") || playing(dir + "html/audio/bg.mp3")
                || playing("http://media-bucket.example/audio/word.mp3"));
        // After stopping, the run waits past the two seconds a video lasts, so a finished video
        // would already have called onVideoEnd; null means stopping does not report an end.
        long stopped = SystemClock.uptimeMillis();
        driver.runUntil(() -> SystemClock.uptimeMillis() - stopped > 3000, 5000);
        assertNull(answered(room, "onVideoEnd"));
    }

    /**
     * Command 2052 carries the review-video actions. The relative video path is played from the
     * media host and the image is loaded from the static host under educate/.
     */
    @Test
    public void teacherPlaysTheReviewVideoWithItsQuestion() {
        StudentClassActivity room = enterAndLoad();
        ILiveStubServer.sendCustomCmd("20001", approach.finalRoomId, true, 2052,
                "{\"action\":\"native_play_review_video\",\"body\":{\"img\":\"review/5003.png\",\"text\":\"授课动画\",\"video\":\"review/5003.mp4\"}}");
        assertTrue(driver.runUntil(() -> room.findViewById(R.id.review_video_layout) != null, 3000));
        assertEquals("授课动画", ((TextView) room.findViewById(R.id.tv_question)).getText().toString());
        assertTrue(driver.runUntil(() -> playing("http://media-bucket.example/review/5003.mp4"), 3000));
        // Glide keeps its request on the view under glide_custom_view_target_tag; its string form
        // holds the image URL.
        Object request = room.findViewById(R.id.iv_question).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        assertTrue(String.valueOf(request), String.valueOf(request).contains("http://static-assets.example/educate/review/5003.png"));

        ILiveStubServer.sendCustomCmd("20001", approach.finalRoomId, true, 2052, "{\"action\":\"native_stop_review_video\",\"body\":{}}");
        // Stopping removes the review layout from the room and stops its player.
        assertTrue(driver.runUntil(() -> room.findViewById(R.id.review_video_layout) == null, 3000));
        assertFalse(playing("http://media-bucket.example/review/5003.mp4"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void teachersStrokesDrawOnTheBoardUntilCleared() {
        StudentClassActivity room = enterAndLoad();
        DoodlePaintView board = room.findViewById(R.id.doodle_view);
        // A red stroke from x 0.1 to 0.9 along y 0.5, in fractions of the board, so it crosses the
        // board's centre pixel.
        StringBuilder points = new StringBuilder("{\"type\":\"startPoint\",\"x\":0.1,\"y\":0.5,\"size\":0.01,\"color\":\"0xff0000\"}");
        for (int i = 2; i <= 9; i++) {
            points.append(",{\"type\":\"moveToPoint\",\"x\":0.").append(i).append(",\"y\":0.5}");
        }
        // Stroke data is gzip-compressed JSON sent as a non-custom message.
        ILiveStubServer.sendOther("20001", approach.finalRoomId, true, GZipUtil.compress("{\"points\":[" + points + "]}"));
        Bitmap shown = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        int x = board.getWidth() / 2, y = board.getHeight() / 2;
        assertTrue(driver.runUntil(() -> {
            // Each poll redraws the board onto a cleared bitmap, so a pixel is red only if the
            // board still draws it.
            shown.eraseColor(Color.TRANSPARENT);
            board.doDraw(new Canvas(shown));
            return shown.getPixel(x, y) == Color.RED;
        }, 3000));

        // Command 2050 with "clear" empties the board, so the centre pixel turns transparent
        // again.
        ILiveStubServer.sendCustomCmd("20001", approach.finalRoomId, true, 2050, "clear");
        assertTrue(driver.runUntil(() -> {
            shown.eraseColor(Color.TRANSPARENT);
            board.doDraw(new Canvas(shown));
            return shown.getPixel(x, y) == Color.TRANSPARENT;
        }, 3000));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBoardClearedDuringAReplayDrawsTheNextStroke() {
        StudentClassActivity room = enterAndLoad();
        DoodlePaintView board = room.findViewById(R.id.doodle_view);
        Bitmap shown = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        // Column 3/10 of the width lies on every stroke below: stroke(3,5) ends at x 0.3,
        // stroke(5,30) passes it at its fifth point and stroke(7,9) at its fifth point too.
        int x = board.getWidth() * 3 / 10;
        // Takes y in tenths of the board's height, matching the y that stroke() is given.
        java.util.function.IntPredicate red = y -> {
            shown.eraseColor(Color.TRANSPARENT);
            board.doDraw(new Canvas(shown));
            return shown.getPixel(x, y * board.getHeight() / 10) == Color.RED;
        };
        // a short stroke and then a long one, cleared while the long one is being drawn
        stroke(3, 5);
        // Thirty points run x from 0.1 to 1.55, past the board's right edge, so this stroke takes
        // the longest to draw.
        stroke(5, 30);
        assertTrue(driver.runUntil(() -> red.test(5), 3000));
        ILiveStubServer.sendCustomCmd("20001", approach.finalRoomId, true, 2050, "clear");
        assertTrue(driver.runUntil(() -> !red.test(5), 3000));
        // A stroke after the clear must still be drawn, at 7/10 of the height.
        stroke(7, 9);
        assertTrue(driver.runUntil(() -> red.test(7), 3000));
    }

    /** The teacher draws a red line from the left at y tenths of the board, one point every 0.05 of its width. */
    private void stroke(int y, int points) {
        StringBuilder json = new StringBuilder("{\"type\":\"startPoint\",\"x\":0.1,\"y\":0." + y + ",\"size\":0.01,\"color\":\"0xff0000\"}");
        for (int i = 1; i < points; i++) {
            json.append(",{\"type\":\"moveToPoint\",\"x\":").append(0.1 + 0.05 * i).append(",\"y\":0.").append(y).append("}");
        }
        ILiveStubServer.sendOther("20001", approach.finalRoomId, true, GZipUtil.compress("{\"points\":[" + json + "]}"));
    }
}
