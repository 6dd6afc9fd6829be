/*
 * Tests of the H5 review page and the Java methods it calls by name through the "JavaMethods"
 * bridge. Each test opens the page for a signed-in user with review(...), calls a bridge method
 * with js and reads the page's callback argument with page. Some tests reach into the bridge's
 * recorder through field(). Before every test, front camera 0 is given a list of separate video
 * sizes. take() plays the parts that Robolectric has no real counterpart for: the view's surface,
 * the encoder's file and the first frame. Other tests check stars, uploads, the clip list and a
 * share whose answer comes back through the messaging SDK's channel.
 */
package com.lorvelix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvelix.edu.configuration.Constants;
import com.lorvelix.edu.ui.activity.ReviewActivity;
import com.lorvelix.edu.ui.activity.StudentReadyActivity;
import com.lorvelix.edu.ui.view.FixedTextureVideoView;
import com.lorvelix.edu.ui.view.MVideoView;
import com.lorvelix.edu.utils.UploadUtil;
import com.lorvelix.network.box.upload.UploadCallback;
import com.lorvelix.network.box.upload.UploadTask;
import com.lorvelix.utils.FileUtils;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The H5 review page (ReviewActivity) and its JavaScript bridge, opened from the student home. */
@RunWith(RobolectricTestRunner.class)
public class ReviewPageTest extends H5PageBase {

    @Before
    public void frontCameraRecordsVideo() {
        // Sets camera 0's "video-size-values" before every test, and releases it so the app can
        // open it again. One test removes the list to cover cameras without one.
        Camera camera = Camera.open(0);
        camera.getParameters().set("video-size-values", "640x480,320x240");
        camera.release();
    }

    /**
     * Reads a field declared on the owner's own runtime class, including a private one. Fields of
     * superclasses are not found and throw NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * One take of the child: the page starts recording, the screen's compositor hands the view its
     * surface, the camera's encoder writes the file, the page stops it. Returns the page's answer.
     */
    JsonObject take(ReviewActivity review, String content) throws Exception {
        Object bridge = shadowOf(web(review)).getJavascriptInterface("JavaMethods");
        // recordHelper is created by the first recordScreen. Only then does the view need its
        // surface, because later takes reuse the one it already holds.
        boolean first = field(bridge, "recordHelper") == null;
        // The page passes its four numbers as strings.
        js(web(review), "recordScreen", "0.4", "0.5", "0.1", "0.3");
        TextureView view = review.findViewById(R.id.record_view);
        assertTrue(driver.runUntil(() -> view.getVisibility() == View.VISIBLE, 2000));
        if (first) {
            // With no compositor in Robolectric, the test calls the listener itself with a 320×240
            // surface.
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), 320, 240);
        }
        Object helper = field(bridge, "recordHelper");
        // Waits for the helper's isStarted to be true; reflection errors are rethrown unchecked
        // because the lambda can't throw checked exceptions.
        assertTrue(driver.runUntil(() -> {
            try {
                return field(helper, "isStarted").equals(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 3000));
        String path = (String) helper.getClass().getMethod("getRecordLocalPath").invoke(helper);
        // Writing the content stands in for the encoder's output. The registered frame at time 1
        // is what the poster image is made from.
        Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // Stops with callback name onTake; page() waits up to 2000 ms for that callback's
        // argument, parsed here as JSON.
        js(web(review), "stopRecordScreen", "onTake");
        return JsonParser.parseString(page(web(review), "onTake", 2000)).getAsJsonObject();
    }

    @Test
    public void aPastLessonOpensItsReviewPageWithItsRoom() throws Exception {
        ReviewActivity review = review("13800000001", 0, 0);
        WebView web = web(review);
        // The first past lesson loads the review URL of its ware, 3001, with JavaScript on.
        assertEquals("https://edu.example/web/review/index.html?ware_id=3001", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Local data is handed back by key as JSON: "roominfo" gives room 5001, and "userinfo"
        // gives the nickname.
        js(web, "getLocalDataByApp", "roominfo", "onRoom");
        assertEquals("5001", JsonParser.parseString(page(web, "onRoom", 1000)).getAsJsonObject().get("room_id").getAsString());
        js(web, "getLocalDataByApp", "userinfo", "onUser");
        assertEquals("Alice", JsonParser.parseString(page(web, "onUser", 1000)).getAsJsonObject().get("nickname").getAsString());
        // a request the server refuses: the page's callback is told, without data
        js(web, "requestDataByApp", "get", "https", "media-bucket.example", "/missing", "", "onAsked");
        // The refused request calls onAsked with no arguments at all.
        assertTrue(driver.runUntil(() -> "javascript:onAsked()".equals(shadowOf(web).getLastLoadedUrl()), 3000));
        js(web, "backToApp");
        assertNotNull(driver.waitFor(StudentReadyActivity.class, 2000));
    }

    @Test
    public void starsFromTheReviewAreAddedForItsRoom() throws Exception {
        ReviewActivity review = review("13800000001", 0, 0);
        // Read first so the check is on the difference, not on the seeded total.
        int before = server.stars("10001");
        js(web(review), "setStar", 2, "review_3001");
        assertTrue(driver.runUntil(() -> server.stars("10001") == before + 2, 3000));
    }

    @Test
    public void aTrialPageHasNoRoomToAddStarsTo() throws Exception {
        // The trial user's page loads the experience URL of ware 3911 instead of a review.
        ReviewActivity trial = review("13800000003", 1, R.id.tv_live_lesson);
        assertEquals("https://edu.example/web/experience/index.html?ware_id=3911", shadowOf(web(trial)).getLastLoadedUrl());
        int before = server.stars("10003");
        js(web(trial), "setStar", 1, "trial_3911");
        // Half a second for any request to land; the star count must not change.
        driver.run(500);
        assertEquals(before, server.stars("10003"));
    }

    @Test
    public void aTakeOfTheChildIsSavedWithItsFirstFrameAndBothAreUploaded() throws Exception {
        ReviewActivity review = review("13800000001", 0, 0);
        JsonObject take = take(review, "take one");
        String path = take.get("path").getAsString();
        // The take is saved under the app root's VideoRecord folder as an mp4.
        assertTrue(path, path.startsWith(FileUtils.getAppRootPath("StarEnglish") + "VideoRecord/") && path.endsWith(".mp4"));
        String video = take.get("name").getAsString();
        String poster = take.get("poster").getAsString();
        // Both upload names begin with the student's jid, 10001, and the poster is a png.
        assertTrue(video + " " + poster, video.startsWith("10001_") && poster.startsWith("10001_") && poster.endsWith(".png"));
        assertTrue(ShadowCamera.getLastOpenedCameraId() == 0);
        // Both the video and the poster must reach the server; the video's bytes are exactly what
        // take() wrote.
        assertTrue(driver.runUntil(() -> server.upload(video) != null && server.upload(poster) != null, 5000));
        assertEquals("take one", new String(server.upload(video), StandardCharsets.UTF_8));
        // The first four bytes of a PNG are 0x89 'P' 'N' 'G'. ISO-8859-1 turns each byte into one
        // char, so they compare as a string.
        assertEquals("\u0089PNG", new String(Arrays.copyOf(server.upload(poster), 4), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void aCameraWithoutSeparateVideoSizesRecordsInAPreviewSize() throws Exception {
        Camera camera = Camera.open(0);
        // Without the list, recording must fall back to a preview size and still start.
        camera.getParameters().remove("video-size-values");
        camera.release();
        // the take starts and is handed back
        assertNotNull(take(review("13800000001", 0, 0), "take one").get("path"));
    }

    @Test
    public void aTakeStartedAgainBeforeItsStopKeepsTheFrontCamera() throws Exception {
        ReviewActivity review = review("13800000001", 0, 0);
        take(review, "take one");
        // The same helper stays on the bridge across takes, so its camera field can be read after
        // each restart.
        Object helper = field(shadowOf(web(review)).getJavascriptInterface("JavaMethods"), "recordHelper");
        List<Camera> cameras = new ArrayList<>();
        // Two recordScreen calls with no stop between them; the camera held after each is kept.
        for (int i = 0; i < 2; i++) {
            js(web(review), "recordScreen", "0.4", "0.5", "0.1", "0.3");
            driver.run(1000);
            cameras.add((Camera) field(helper, "mCamera"));
        }
        // Restarting releases the camera from the first call and keeps the one just opened.
        assertTrue(shadowOf(cameras.get(0)).isReleased());
        assertFalse(shadowOf(cameras.get(1)).isReleased());
    }

    @Test
    public void anUploadTheServerRefusesIsReportedToItsCallback() throws Exception {
        AppDriver.signIn("13800000001");
        File take = File.createTempFile("take", ".mp4");
        Files.write(take.toPath(), "take one".getBytes(StandardCharsets.UTF_8));
        List<String> results = new ArrayList<>();
        // no file name: the server names no upload target
        UploadTask task = new UploadTask(take.getPath(), UploadUtil.getUploadUrlWithFilename(""), UploadTask.AccessType.PUBLIC,
                UploadTask.FileType.AUDIO, null, Constants.getCommonPublicHeaders());
        task.setUpLoadCallback(new UploadCallback() {
            @Override
            public void onUploadComplete(String url) {
                results.add("complete " + url);
            }

            @Override
            public void onUploadErro(String erroMsg) {
                results.add("error");
            }
        });
        // run() executes on the test thread, so results is complete when it returns: one error and
        // no completion.
        task.run();
        assertEquals(Arrays.asList("error"), results);
    }

    @Test
    public void theVideoListPlaysItsClipsInTurnAndClears() throws Exception {
        ReviewActivity review = review("13800000001", 0, 0);
        // takes of an earlier visit: the page lists them before it records any
        String first = FileUtils.getAppRootPath("StarEnglish") + "VideoRecord/first.mp4";
        String second = FileUtils.getAppRootPath("StarEnglish") + "VideoRecord/second.mp4";
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created, and gives each clip a 1000 ms
        // duration.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The clip list is a JSON array of two paths, followed by the view's four numbers as
        // strings.
        js(web(review), "createVideoView", "[\"" + first + "\",\"" + second + "\"]", "0.5", "0.5", "0.1", "0.1");
        MVideoView videos = review.findViewById(R.id.mvideoview);
        View recordView = review.findViewById(R.id.record_view);
        // Showing the list hides the record view.
        assertTrue(driver.runUntil(() -> videos.getVisibility() == View.VISIBLE && recordView.getVisibility() == View.GONE, 2000));
        View play = videos.findViewById(R.id.play_btn);
        FixedTextureVideoView view = videos.findViewById(R.id.fixed_video_view);
        // The surface is handed over by hand, as for the record view.
        view.onSurfaceTextureAvailable(new SurfaceTexture(2), 400, 240);
        List<String> played = new ArrayList<>();
        // Two rounds: each play click plays both clips in turn, after which the play button is
        // visible again.
        for (int round = 0; round < 2; round++) {
            assertEquals(View.VISIBLE, play.getVisibility());
            play.performClick();
            for (int clip = 0; clip < 2; clip++) {
                assertTrue(driver.runUntil(() -> !players.isEmpty() && last(players).getState() == ShadowMediaPlayer.State.STARTED, 2000));
                played.add(last(players).getDataSource().toString());
                ShadowMediaPlayer playing = last(players);
                // The next clip may only be checked once this player has left STARTED.
                assertTrue(driver.runUntil(() -> playing.getState() != ShadowMediaPlayer.State.STARTED, 3000));
            }
        }
        // Expected sources are built the same way the shadow records a file URI.
        String a = DataSource.toDataSource(review, Uri.parse("file://" + first)).toString();
        String b = DataSource.toDataSource(review, Uri.parse("file://" + second)).toString();
        assertEquals(Arrays.asList(a, b, a, b), played);
        js(web(review), "clearVideoView");
        assertTrue(driver.runUntil(() -> videos.getVisibility() == View.GONE, 1000));
        // Clearing the list ends the last player.
        assertEquals(ShadowMediaPlayer.State.END, last(players).getState());
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list; the callers check for a non-empty list
     * first.
     */
    private static ShadowMediaPlayer last(List<ShadowMediaPlayer> players) {
        return players.get(players.size() - 1);
    }

    @Test
    public void aShareToWechatMomentsEarnsTheShareStarsForTheRoom() throws Exception {
        // Installs a WeChat package whose SDK version supports sharing to moments, so the share
        // isn't refused as unsupported.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.TIMELINE_SUPPORTED_SDK_INT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        ReviewActivity review = review("13800000001", 0, 0);
        // Fields arrive URL-encoded; decoded, the title is "Lesson 1" and the link points at room
        // 5001's share page.
        js(web(review), "shareToWechat", "{\"shareTitle\":\"Lesson%201\",\"shareDesc\":\"Alice%20reviews\","
                + "\"shareLink\":\"https%3A%2F%2Fedu.example%2Fweb%2Fshare%3Froom%3D5001\",\"shareImg\":\"http%3A%2F%2Fstatic-assets.example%2Feducate%2Fshare.png\"}");
        // the request goes to WeChat's own activity, another app's, so the looper is run here rather than by the driver
        Intent toWechat = null;
        // Up to 100 rounds of 50 ms idle plus a 20 ms sleep, waiting for the started activity.
        for (int i = 0; i < 100 && toWechat == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            toWechat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(toWechat);
        assertEquals(MMessageActV2.MM_ENTRY_PACKAGE_NAME, toWechat.getComponent().getPackageName());
        // Rebuilds the request from the intent's extras, the same way the receiving side reads it.
        SendMessageToWX.Req req = new SendMessageToWX.Req(toWechat.getExtras());
        // Scene is moments (timeline), not a chat.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("Lesson 1", req.message.title);
        assertEquals("https://edu.example/web/share?room=5001", ((WXWebpageObject) req.message.mediaObject).webpageUrl);

        // WeChat answers the way it does: through the SDK's channel into the app's wxapi.WXEntryActivity
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = 0;
        // The answer carries the request's transaction so it can be matched to the share.
        resp.transaction = req.transaction;
        MMessageActV2.Args answer = new MMessageActV2.Args();
        answer.targetPkgName = review.getPackageName();
        answer.content = "weixin://sendresp?appid=WX_APP_ID_PLACEHOLDER";
        answer.bundle = new Bundle();
        resp.toBundle(answer.bundle);
        answer.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // Reports WeChat's package name so the SDK's channel sends the answer as if it came from
        // WeChat.
        Context wechatApp = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return MMessageActV2.MM_ENTRY_PACKAGE_NAME;
            }
        };
        int before = server.stars("10001");
        assertTrue(MMessageActV2.send(wechatApp, answer));
        assertTrue(driver.runUntil(() -> server.stars("10001") == before + 5, 5000)); // the seed's student_share_star
    }
}
