/*
 * Checks speech scoring on the class and review pages. A test switches the microphone input with
 * mic, on for a tone or off for silence, then calls the page's recogniseVoice through js with a
 * JSON request and a callback name, and reads the JSON handed back to that callback through page.
 * Class tests first place the teacher in the live stub's room, then enter StudentClassActivity
 * directly with extras built from the server's latest lesson. Review tests open ReviewActivity
 * through review. Scores are compared rather than fixed, except for the graded case, and the last
 * test runs AudioFileWriter on its own.
 */
package com.lorvelix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvatia.media.AudioFileWriter;
import com.lorvelix.edu.models.ApproachInfo;
import com.lorvelix.edu.repository.impl.StudentLessonImpl;
import com.lorvelix.edu.ui.activity.ReviewActivity;
import com.lorvelix.edu.ui.activity.StudentClassActivity;
import com.lorvelix.edu.voice.VoiceEngine;
import com.tencent.ilivesdk.ILiveStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Scoring the child's speech through VoiceEngine and the speech SDK stand-in, in class and on the review page. */
@RunWith(RobolectricTestRunner.class)
public class VoiceScoringTest extends H5PageBase {

    @Before
    public void resetLive() {
        // The live stub is used through static calls, so its state is reset before each test.
        ILiveStubServer.reset();
    }

    /** Alice's next lesson, entered as StudentReadyActivity.goToLive does, with the teacher already in the room. */
    private StudentClassActivity enterClass() throws Exception {
        AppDriver.signIn("13800000001");
        // Fetches the lesson data through the app's own service, blocking for the first response,
        // and takes latestRoom, the lesson to enter.
        ApproachInfo lesson = new StudentLessonImpl().getVersionService().getStudentLessonData().toBlocking().first().body().latestRoom;
        // Joins user 20001 into the room numbered by finalRoomId before the student enters, so the
        // teacher is already there.
        ILiveStubServer.join("20001", Integer.parseInt(lesson.finalRoomId), true, true);
        // The extras are those the home passes, with one minute of time left.
        StudentClassActivity room = driver.start(StudentClassActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StudentClassActivity.class)
                        .putExtra(StudentClassActivity.EXTRA_WAREINFO, lesson.wareInfo)
                        .putExtra(StudentClassActivity.EXTRA_ROOMINFO, lesson.roomInfo)
                        .putExtra(StudentClassActivity.EXTRA_CLASSINFO, lesson.classInfo)
                        .putExtra(StudentClassActivity.EXTRA_FINAL_ROOM_ID, lesson.finalRoomId)
                        .putExtra(StudentClassActivity.EXTRA_TIME_LEFT, 60000L));
        // Scoring needs both conditions: the student 10001 must be a member of the room and
        // VoiceEngine must be initialised.
        assertTrue(driver.runUntil(() -> ILiveStubServer.members(Integer.parseInt(lesson.finalRoomId)).contains("10001")
                && VoiceEngine.getInstance().isInit(), 8000));
        return room;
    }

    private int score(WebView web, String callback, long ms) throws Exception {
        // Reads the integer score field from the JSON the page received on that callback.
        return JsonParser.parseString(page(web, callback, ms)).getAsJsonObject().get("score").getAsInt();
    }

    @Test
    public void inClassTheLiveAudioPausesWhileTheCountdownRunsAndTheScoreGoesToThePage() throws Exception {
        StudentClassActivity room = enterClass();
        WebView web = web(room);
        View countdown = room.findViewById(R.id.layout_voice);
        mic(true);
        js(web, "recogniseVoice", "{\"type\":\"word\",\"source\":\"apple\",\"time\":2}", "onVoice", 0);
        // While the recording countdown shows, the live audio must be paused.
        assertTrue(driver.runUntil(() -> countdown.getVisibility() == View.VISIBLE && ILiveStubServer.isAudioPaused(), 2000));
        int tone = score(web, "onVoice", 8000);
        // Once the score has been handed back, the live audio must have resumed.
        assertFalse(ILiveStubServer.isAudioPaused());
        mic(false);
        js(web, "recogniseVoice", "{\"type\":\"word\",\"source\":\"apple\",\"time\":2}", "onSilence", 0);
        int silence = score(web, "onSilence", 8000);
        // Only the order of the scores is checked, and the message carries both values if it
        // fails.
        assertTrue(tone + " " + silence, tone > silence);
    }

    @Test
    public void aGradingUserGradesWithTheBottomBarInsteadOfTheMicrophone() throws Exception {
        // Starts the server with user 10001's user_role changed from 0 to 2.
        server = AppDriver.server("\"jid\": \"10001\", \"mobile\": \"13800000001\", \"user_role\": 0",
                "\"jid\": \"10001\", \"mobile\": \"13800000001\", \"user_role\": 2");
        StudentClassActivity room = enterClass();
        js(web(room), "recogniseVoice", "{\"type\":\"sentence\",\"source\":\"I like apples\",\"time\":3}", "onGrade", 0);
        // The view tagged with the Integer 2 is a grade button in the bottom bar; clicking it must
        // score 70.
        View good = room.getWindow().getDecorView().findViewWithTag(2);
        assertTrue(driver.runUntil(() -> good.getVisibility() == View.VISIBLE, 2000));
        good.performClick();
        assertEquals(70, score(web(room), "onGrade", 1000));
        // No microphone is used here, so the live audio is never paused.
        assertFalse(ILiveStubServer.isAudioPaused());
    }

    @Test
    public void onTheReviewPageTheTakeIsScoredAndUploadedAndItsUrlHandedBack() throws Exception {
        ReviewActivity review = review("13800000001", 0, 0);
        mic(true);
        js(web(review), "recogniseVoice", "{\"type\":\"sentence\",\"source\":\"I like red apples\",\"time\":2}", "onVoice", 1);
        View countdown = review.findViewById(R.id.layout_voice);
        assertTrue(driver.runUntil(() -> countdown.getVisibility() == View.VISIBLE, 1000));
        JsonObject result = JsonParser.parseString(page(web(review), "onVoice", 8000)).getAsJsonObject();
        String name = result.get("name").getAsString();
        // The returned path must end in the file's name, and the name must be a .wav file.
        assertTrue(result.toString(), result.get("path").getAsString().endsWith("/" + name) && name.endsWith(".wav"));
        // The uploaded bytes must start with RIFF, the WAV header's first four bytes.
        assertEquals("RIFF", new String(Arrays.copyOf(server.upload(name), 4), StandardCharsets.US_ASCII));
        mic(false);
        js(web(review), "recogniseVoice", "{\"type\":\"sentence\",\"source\":\"I like red apples\",\"time\":2}", "onSilence", 0);
        JsonObject silence = JsonParser.parseString(page(web(review), "onSilence", 8000)).getAsJsonObject();
        assertTrue(result + " " + silence, result.get("score").getAsInt() > silence.get("score").getAsInt());
        // Silence gets a score but no path, so nothing is uploaded for it.
        assertNull(silence.get("path"));
    }

    @Test
    public void aPageClosedBelowTheNextLeavesItAnEngineThatScores() throws Exception {
        ReviewActivity first = review("13800000001", 0, 0);
        driver.run(2000);
        // Opens a second review page above the first, then closes the first beneath it.
        ReviewActivity second = driver.start(ReviewActivity.class, first.getIntent());
        driver.run(3000);
        first.finish();
        driver.run(300);
        mic(true);
        String word = "{\"type\":\"word\",\"source\":\"apple\",\"time\":2}";
        js(web(second), "recogniseVoice", word, "onVoice", 0);
        driver.run(3000);
        // A second call 3 s after the first shows that the engine still scores after the page
        // below it closed.
        js(web(second), "recogniseVoice", word, "onVoice", 0);
        assertTrue(score(web(second), "onVoice", 8000) > 0);
    }

    @Test
    public void theRecordingWriterWritesStereoHeadersAndFailsOnFilesItCannotOpen() throws Exception {
        File dir = Files.createTempDirectory("rec").toFile();
        // Writes 2 channels of 16 bits at 16000 Hz.
        AudioFileWriter stereo = new AudioFileWriter(new File(dir, "stereo.wav"), 2, 16, 16000);
        stereo.start();
        stereo.addChunk(new byte[400], 400);
        // Sends MSG_STOP through the writer's handler to end its thread, and join waits up to 5 s
        // for it.
        stereo.getHandler().sendEmptyMessage(AudioFileWriter.MSG_STOP);
        stereo.join(5000);
        // The file size of 444 is the 44-byte WAV header plus the 400 data bytes. The block align
        // at offset 32 is 2 × 16 / 8 = 4, and the bits per sample at offset 34 is 16.
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "stereo.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(444, header.capacity());
        assertEquals(4, header.getShort(32));
        assertEquals(16, header.getShort(34));

        try {
            // Opening a directory as the output must fail in the constructor with
            // FileNotFoundException.
            new AudioFileWriter(dir, 1, 16, 16000);
            fail("a directory opened as a recording");
        } catch (FileNotFoundException expected) {
        }

        // With a null file the writer must still take a chunk and stop without any uncaught
        // exception, and its thread must end.
        AudioFileWriter noFile = new AudioFileWriter(null, 1, 16, 16000);
        Throwable[] thrown = {null};
        noFile.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        noFile.start();
        noFile.addChunk(new byte[400], 400);
        noFile.getHandler().sendEmptyMessage(AudioFileWriter.MSG_STOP);
        noFile.join(5000);
        assertNull(thrown[0]);
        assertFalse(noFile.isAlive());
    }
}
