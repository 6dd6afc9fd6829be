// Stand-in for the speech SDK's CoreService: it records for real (AudioRecord, 16 kHz mono 16-bit, WAV file) and replays
// with MediaPlayer, but does no real pronunciation scoring: the score comes from the recording's voiced share and length.
package com.lanvatia.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.lanvatia.AIConfig;
import com.lanvatia.cube.output.JsonResult;
import com.lanvatia.cube.output.RecordFile;
import com.lanvatia.cube.param.CoreCreateParam;
import com.lanvatia.cube.param.CoreLaunchParam;
import com.lanvatia.cube.param.LaunchExtension;
import com.lanvatia.cube.util.constant.ErrorCode;
import com.lanvatia.media.AudioFileWriter;
import com.lanvatia.media.OnRecordStateListener;
import com.lanvatia.media.OnReplayListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CoreService {

    private static final String TAG = "CoreService";
    public static final int RESULT_CODE = 5;
    private static final int SAMPLE_RATE = 16000;
    private static final int CHUNK_SAMPLES = SAMPLE_RATE / 10; // 100 ms per read
    private static final int FRAME_SAMPLES = SAMPLE_RATE / 50; // 20 ms per voiced/silent decision
    private static final int FRAME_MS = 20;
    private static final int MS_PER_WORD = 400; // speech expected per word of the reference text

    private static final CoreService INSTANCE = new CoreService();

    private MediaPlayer player;

    public static CoreService getInstance() {
        return INSTANCE;
    }

    public void initCore(final Context context, final CoreCreateParam param, final OnCreateProcessListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    listener.onError(ErrorCode.ERR_ENGINE_NOT_CREATED, new ErrorCode.ErrorMsg(ErrorCode.ERR_ENGINE_NOT_CREATED,
                            "engine not created", "no context", "pass an application context"));
                    return;
                }
                Engine engine = new Engine(param.getVadSpeechLowSeek());
                log("engine created, pointer " + engine.getPointer());
                listener.onCompletion(0, engine);
            }
        });
    }

    public void recordStart(Context context, final Engine engine, final long durationMs, final CoreLaunchParam param,
                            final OnLaunchProcessListener listener, final OnRecordStateListener stateListener,
                            LaunchExtension extension) {
        if (engine == null || engine.destroyed) {
            postError(listener, ErrorCode.ERR_ENGINE_NOT_CREATED, "engine not created",
                    "the engine is missing or destroyed", "call initCore first");
            return;
        }
        if (engine.running) {
            postError(listener, ErrorCode.ERR_ENGINE_BUSY, "engine busy", "a recording is running", "call recordStop first");
            return;
        }
        if (context.checkPermission(Manifest.permission.RECORD_AUDIO, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            postError(listener, ErrorCode.ERR_NO_PERMISSION, "no record permission",
                    "android.permission.RECORD_AUDIO is not granted", "grant the microphone permission");
            return;
        }
        engine.running = true;
        engine.stopRequested = false;
        final File file = new File(AIConfig.getInstance().getRecordFilePath(),
                extension.getAudioName() + (AIConfig.getInstance().isAudioFormatWav() ? ".wav" : ".pcm"));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBeforeLaunch(engine.getPointer());
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                record(engine, durationMs, param, file, listener, stateListener);
            }
        }, "lanvatia-record").start();
    }

    public void recordStop(Engine engine) {
        engine.stopRequested = true;
    }

    // Runs on the recording thread; callbacks go to the main looper.
    private void record(Engine engine, long durationMs, CoreLaunchParam param, final File file,
                        final OnLaunchProcessListener listener, final OnRecordStateListener stateListener) {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), CHUNK_SAMPLES * 2);
        final AudioRecord recorder;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (RuntimeException e) {
            engine.running = false;
            postError(listener, ErrorCode.ERR_RECORDER, "recorder failed", String.valueOf(e.getMessage()), "check the microphone");
            return;
        }
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            engine.running = false;
            postError(listener, ErrorCode.ERR_RECORDER, "recorder failed", "AudioRecord is not initialized",
                    "check the microphone or whether another app uses it");
            return;
        }
        final AudioFileWriter writer;
        try {
            writer = new AudioFileWriter(file, 1, 16, SAMPLE_RATE);
        } catch (FileNotFoundException e) {
            recorder.release();
            engine.running = false;
            postError(listener, ErrorCode.ERR_RECORD_FILE, "record file failed", "cannot create " + file.getParent(),
                    "check AIConfig.setRecordFilePath");
            return;
        }
        writer.start();
        Handler writerHandler = writer.getHandler();
        Runnable save = new Runnable() {
            @Override
            public void run() {
                writer.onPeriodicNotification(recorder);
            }
        };

        recorder.startRecording();
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.onStart();
            }
        });
        long maxSamples = durationMs > 0 ? durationMs * SAMPLE_RATE / 1000 : Long.MAX_VALUE;
        short[] samples = new short[CHUNK_SAMPLES];
        byte[] bytes = new byte[CHUNK_SAMPLES * 2];
        long total = 0;
        int frames = 0;
        int voicedFrames = 0;
        int readResult = 0;
        while (!engine.stopRequested && total < maxSamples) {
            readResult = recorder.read(samples, 0, (int) Math.min(CHUNK_SAMPLES, maxSamples - total));
            if (readResult < 0) {
                break;
            }
            double chunkEnergy = 0;
            for (int start = 0; start < readResult; start += FRAME_SAMPLES) {
                int end = Math.min(start + FRAME_SAMPLES, readResult);
                double frameEnergy = 0;
                for (int i = start; i < end; i++) {
                    frameEnergy += (double) samples[i] * samples[i];
                    bytes[2 * i] = (byte) samples[i];
                    bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                frames++;
                if (Math.sqrt(frameEnergy / (end - start)) > engine.speechThreshold) {
                    voicedFrames++;
                }
                chunkEnergy += frameEnergy;
            }
            if (readResult > 0) {
                writer.addChunk(bytes, readResult * 2);
                writerHandler.post(save);
                total += readResult;
                final double volume = 20 * Math.log10(Math.max(1, Math.sqrt(chunkEnergy / readResult)));
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRealTimeVolume(volume);
                    }
                });
            }
        }
        recorder.stop();
        recorder.release();
        writerHandler.sendEmptyMessage(AudioFileWriter.MSG_STOP);
        try {
            writer.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        engine.running = false;
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.onStop();
            }
        });
        if (readResult < 0) {
            postError(listener, ErrorCode.ERR_RECORDER, "recorder failed", "AudioRecord.read returned " + readResult,
                    "check the microphone");
            return;
        }
        final String json = "{\"result\":{\"overall\":" + score(param, frames, voicedFrames)
                + ",\"duration\":" + total * 1000 / SAMPLE_RATE + "}}";
        log("record finished " + file + " " + json);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAfterLaunch(RESULT_CODE, new JsonResult(json), new RecordFile(file, file.getName()));
            }
        });
    }

    // Half from how much speech there is against what the reference text needs, half from the voiced share of the take.
    private long score(CoreLaunchParam param, int frames, int voicedFrames) {
        String refText = param.getRequest().getRefText();
        int words = refText == null ? 1 : Math.max(1, refText.trim().split("\\s+").length);
        double lengthScore = Math.min(1, voicedFrames * FRAME_MS / (double) (words * MS_PER_WORD));
        double shareScore = frames == 0 ? 0 : Math.min(1, 2.0 * voicedFrames / frames);
        return Math.round(param.getRequest().getRank().getMax() * (lengthScore + shareScore) / 2);
    }

    public void replayStart(Context context, File file, final OnReplayListener listener) {
        replayStop();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onBeforeReplay(mp.getDuration());
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                releasePlayer(mp);
                listener.onAfterReplay(0);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                releasePlayer(mp);
                listener.onError(ErrorCode.ERR_REPLAY, new ErrorCode.ErrorMsg(ErrorCode.ERR_REPLAY, "replay failed",
                        "MediaPlayer error " + what + "/" + extra, "check the record file"));
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(context, Uri.fromFile(file));
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer(mediaPlayer);
            final ErrorCode.ErrorMsg msg = new ErrorCode.ErrorMsg(ErrorCode.ERR_REPLAY, "replay failed",
                    String.valueOf(e.getMessage()), "check the record file " + file);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(ErrorCode.ERR_REPLAY, msg);
                }
            });
        }
    }

    public void replayStop() {
        if (player != null) {
            releasePlayer(player);
        }
    }

    private void releasePlayer(MediaPlayer mp) {
        if (player == mp) {
            player = null;
        }
        mp.release();
    }

    private void postError(final OnLaunchProcessListener listener, final int id, String description, String reason,
                           String suggest) {
        log(description + ": " + reason);
        final ErrorCode.ErrorMsg msg = new ErrorCode.ErrorMsg(id, description, reason, suggest);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(id, msg);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void log(String text) {
        if (AIConfig.getInstance().isAndroidDebug()) {
            Log.d(TAG, text);
        }
    }
}
