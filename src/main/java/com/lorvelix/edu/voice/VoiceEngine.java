/*
 * A single shared object wraps the speech SDK so callers can record a spoken take, get it scored
 * and replay it. initEngine starts a chain that extracts the provision and VAD files and empties
 * the recording folder on an io thread. The chain then configures the SDK and creates the core on
 * the main thread. The SDK hands back the engine later through a callback, so any method that
 * needs it first calls checkEngineInit, which gives up for that call and restarts init while the
 * engine is still null. startRecord sends each take's launch parameters to the SDK and turns its
 * result codes into EvaluateCallback calls, and it keeps the file of the last scored take for
 * replayStart.
 */
package com.lorvelix.edu.voice;

import android.text.TextUtils;
import android.util.Log;

import com.lanvatia.AIConfig;
import com.lanvatia.core.CoreService;
import com.lanvatia.core.CoreType;
import com.lanvatia.core.Engine;
import com.lanvatia.core.OnCreateProcessListener;
import com.lanvatia.core.OnLaunchProcessListener;
import com.lanvatia.cube.NativeResource;
import com.lanvatia.cube.output.JsonResult;
import com.lanvatia.cube.output.RecordFile;
import com.lanvatia.cube.param.CoreCreateParam;
import com.lanvatia.cube.param.CoreLaunchParam;
import com.lanvatia.cube.param.LaunchExtension;
import com.lanvatia.cube.pattern.Rank;
import com.lanvatia.cube.util.FileHelper;
import com.lanvatia.cube.util.constant.ErrorCode;
import com.lanvatia.media.OnRecordStateListener;
import com.lanvatia.media.OnReplayListener;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.voice.Config.Config;
import com.lorvelix.log.CommonLogger;
import com.lorvelix.utils.ContextUtils;
import com.lorvelix.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The holder idiom creates the single instance on the first getInstance call, and the JVM's class
 * initialisation makes that creation happen once.
 */
public class VoiceEngine implements IVoiceEngine {

    public static final String TAG = VoiceEngine.class.getSimpleName();

    protected CoreService service;
    /**
     * Null until the SDK's create callback succeeds, and set back to null by destroyEngine;
     * checkEngineInit uses null to mean not ready.
     */
    protected Engine engine;

    /**
     * Chooses the cloud branch or the native-resource branch in initCore, and is also passed into
     * every launch parameter.
     */
    protected boolean isOnline = true;//是否获取在线的引擎，否则是离线引擎
    protected boolean isVadLoad = false;// 语音活动侦测  true: 开启 false:关闭
    /**
     * Set to true only in the successful create callback; destroyEngine does not reset it.
     */
    protected boolean isInit = false; //是否初始化完成

    /**
     * Updated on each code 5 result, including results that carry an error, and read by
     * replayStart.
     */
    protected RecordFile lastRecordFile; //最后录音的文件

    private static class VoiceEngineHolder {
        public static VoiceEngine engine = new VoiceEngine();
    }

    public static VoiceEngine getInstance() {
        return VoiceEngineHolder.engine;
    }


    @Override
    public void initEngine() {
        // Each call runs the whole extract-configure-create chain again, and checkEngineInit calls
        // this every time the engine is still null.
        unVadZip();
    }

    @Override
    public boolean isRecording() {
        if (!checkEngineInit()) {
            return false;
        }
        // Reflects whether the SDK engine is running a take; it is false while init is pending.
        return engine.isRunning();
    }

    public boolean isInit() {
        return isInit;
    }


    /**
     * 解压VAD等其他文件
     */
    private void unVadZip() {
        // The single dummy item only triggers the chain, and the two observeOn calls split file
        // work from SDK setup.
        Single.just(null)
                .observeOn(Schedulers.io())//子线程
                .map(new Func1<Object, String>() {
                    @Override
                    public String call(Object v) {
                        File provisionFile = FileHelper.extractProvisionOnce(ContextUtils.getContext(), Config.provisionFilename);
                        File vadFile = FileHelper.extractResourceOnce(ContextUtils.getContext(), Config.vadZipFilename);
                        Log.d("vadFile :", "vadFile :" + vadFile.getAbsolutePath());

                        //录音存储清除
                        releaseAudioDir();
                        // The folder is emptied on every init, before initConfig points the SDK's
                        // record path at it, so earlier recordings do not survive an init.
                        return provisionFile.getAbsolutePath();
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe((provisionPath) -> {
                    initConfig(provisionPath);
                    initCore();
                });
    }

    /**
     * An IOException is printed and any other exception is ignored, so a failure to clean up never
     * stops the init chain.
     */
    private void releaseAudioDir() {
        try {
            File dir = new File(getAudioDir());
            FileUtils.cleanDirectory(dir);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }

    /*
     配置初始化
     */
    private void initConfig(String provisionPath) {
        AIConfig config = AIConfig.getInstance();
        // The user id comes from the current user info in DataCenter, and the VAD model path is
        // built under the app's files directory.
        config.withAppKey(Config.appKey)
                .withSecretKey(Config.secretKey)
                .withUserId(DataCenter.getInstance().userInfo.jid)
                .withDebugEnable(true)
                .withProvisionFile(provisionPath)
                .setVadRes(FileHelper.getFilesDir(ContextUtils.getContext()).getAbsolutePath() + "/vad/bin/vad.0.9/vad.0.9.bin");

        config.setAndroidDebug(true); //设置为true把日志打印到logcat中

        // This is the same folder that releaseAudioDir empties and that getAudioPath resolves
        // names against.
        config.setRecordFilePath(getAudioDir());
    }

    private void initCore() {
        Log.d("initAIEngine", "isVadLoad: " + isVadLoad);
        CoreCreateParam param;
        // The cloud branch passes the connect and server timeouts (20 and 60) to the constructor
        // and then sets them again through the setters. The native branch loads sentence, word and
        // prediction scoring resources instead.
        if (isOnline) {
            param = new CoreCreateParam(Config.serverUrl, 20, 60, isVadLoad);
            //添加额外参数
            param.setCloudConnectTimeout(20);
            param.setCloudServerTimeout(60);
        } else {
            // resDir is only logged here; the native resources are built from core types alone.
            String resDir = FileHelper.getFilesDir(ContextUtils.getContext()).getAbsolutePath();
            Log.d(TAG, "resDir:" + resDir);
            List<NativeResource> resources = new ArrayList<>();
            resources.add(new NativeResource(CoreType.en_sent_score));
            resources.add(new NativeResource(CoreType.en_word_score));
            resources.add(new NativeResource(CoreType.en_pred_score));
            param = new CoreCreateParam(resources, isVadLoad);
        }

        try {
            Log.d(TAG, "new cfgText:" + param.getCoreCreateParams());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This applies to both branches because it runs after the choice.
        param.setVadSpeechLowSeek(500);// VAD引擎检测到语音的能量阈值，该值越小,越敏感

        service = CoreService.getInstance();
        // Creation is asynchronous. On success the engine and isInit are set; on error the reason
        // is only logged, so the engine stays null and the next checkEngineInit starts init again.
        service.initCore(ContextUtils.getContext(), param, new OnCreateProcessListener() {
            @Override
            public void onCompletion(int code, Engine engine) {
                VoiceEngine.this.engine = engine;
                Log.d(TAG, "Engine created :引擎初始化成功" + VoiceEngine.this.engine);
                isInit = true;
            }

            @Override
            public void onError(int errorId, ErrorCode.ErrorMsg msg) {
                Log.d("inside initCore", msg.getReason());
            }
        });
    }

    //检查引擎是否可用
    private boolean checkEngineInit() {
        // Even though init has been started, this call still returns false, so the caller's action
        // is dropped and it must be tried again later.
        if (engine == null) {
            initEngine();
            CommonLogger.d(TAG, "初始化没完成或者失败，请稍后再试");
            return false;
        }

        return true;
    }

    @Override
    public void startRecord(String refText, CoreType coreType, final long timeout, EvaluateCallback callback) {
        startRecord(null, refText, coreType, timeout, callback);
    }

    /**
     * @param audioName 录音的文件名
     * @param refText   评测文本
     * @param coreType  评测类型
     * @param callback
     */
    @Override
    public void startRecord(String audioName, String refText, CoreType coreType, final long timeout, EvaluateCallback callback) {
        if (!checkEngineInit()) {
            return;
        }
        LaunchExtension launchExtension = new LaunchExtension();
        // The shorter startRecord overload passes null, so every take it starts uses the name
        // "test".
        launchExtension.setAudioName(TextUtils.isEmpty(audioName) ? "test" : audioName);
        service.recordStart(ContextUtils.getContext(), engine, timeout, createCoreLaunch(coreType, refText), new OnLaunchProcessListener() {
            @Override
            public void onAfterLaunch(int code, JsonResult jsonResult, RecordFile recordFile) {
                String resultString = null;
                JSONObject rootObj = null;
                try {
                    // If the JSON cannot be parsed, the callback gets the parser message and the
                    // null check below ends the handler.
                    resultString = jsonResult.getJsonText();
                    rootObj = new JSONObject(resultString);
                } catch (JSONException e) {
                    if (callback != null) {
                        callback.onError(e.getMessage());
                    }
                    e.printStackTrace();
                }
                if (rootObj == null) {
                    return;
                }

                // Code 5 is the scoring result. A non-empty "error" field goes to onError;
                // otherwise result.overall becomes the score. For example,
                // {"result":{"overall":85}} gives "85" through optString, and a missing overall
                // gives "0". With no "result" object, no callback is made.
                if (code == 5) { //评测结果
                    lastRecordFile = recordFile;
                    String error = rootObj.optString("error");
                    if (!TextUtils.isEmpty(error)) {
                        if (callback != null) {
                            callback.onError(rootObj.optString("error"));
                        }
                        return;
                    }

                    JSONObject json = rootObj.optJSONObject("result");
                    if (json != null) {
                        String overall = json.optString("overall");
                        //没有分数时返回默认的分数为0
                        if (TextUtils.isEmpty(overall)) {
                            overall = "0";
                        }
                        if (callback != null) {
                            callback.onEvaluateResult(overall, recordFile.getResName());
                        }
                    }
                } else if (code == 2) { //音量回调
                    rootObj.optLong("sound_intensity");
                } else if (code == 4) {
                } else if (code == 1) {
                    // Code 1 reports a fixed generic message to the caller and logs the raw
                    // result.
                    if (callback != null) {
                        callback.onError("未知");
                    }
                    CommonLogger.e(TAG, jsonResult.toString());
                }
            }

            @Override
            public void onError(int errorId, ErrorCode.ErrorMsg msg) {
                // SDK launch errors pass only the reason to the caller; description, suggestion
                // and id go to the log.
                if (callback != null) {
                    callback.onError(msg.getReason());
                }
                CommonLogger.e(TAG, msg.getDescription() + "======" + msg.getReason() + "=====" + msg.getSuggest() + "=======" + msg.getErrorId());
            }

            @Override
            public void onRealTimeVolume(double volume) {
            }

            @Override
            public void onBeforeLaunch(long enginePointer) {

            }
        }, new OnRecordStateListener() {
            @Override
            public void onStart() {
                // onRecordState(true) and onRecordState(false) bracket the take as the recorder
                // starts and stops.
                if (callback != null) {
                    callback.onRecordState(true);
                }
                // isRecording here also re-checks init, so it can trigger initEngine if the engine
                // was lost.
                CommonLogger.d(TAG, "record======Start" + isRecording());
            }

            @Override
            public void onStop() {
                if (callback != null) {
                    callback.onRecordState(false);
                }
                CommonLogger.d(TAG, "record======Stop" + isRecording());
            }
        }, launchExtension);
    }

    @Override
    public String getAudioPath(String name) {
        // Joins the recording folder and the name without checking that the file exists; for
        // example, "a.wav" becomes the AudioRecord folder path plus "/a.wav".
        return getAudioDir() + File.separator + name;
    }

    private String getAudioDir() {
        // The folder name is appended with no separator, so it sits inside the root only when the
        // root path ends with one.
        String rootPath = FileUtils.getAppRootPath("StarEnglish");
        return rootPath + "AudioRecord";
    }

    /**
     * 返回启动参数
     */
    private CoreLaunchParam createCoreLaunch(CoreType coreType, String ref) {
        // Built fresh for each take: scores use the 100-point scale, and launch-time VAD is
        // switched off even when isVadLoad is true. Sound intensity, returned audio URLs and the
        // word-detail extension are also off.
        CoreLaunchParam coreLaunchParam = new CoreLaunchParam(isOnline, coreType, ref, isVadLoad);
        //分值采用百分制
        coreLaunchParam.getRequest().setRank(Rank.rank100);
        //关闭端点检测
        coreLaunchParam.setVadEnable(false);
        // 声强检测开关  true: 开启 false:关闭
        coreLaunchParam.setSoundIntensityEnable(false);
        // 服务器返回音频开关 true: 开启 false:关闭
        coreLaunchParam.getRequest().setAttachAudioUrl(false);
        // 发音评分扩展开关 true: 开启 false:关闭
        coreLaunchParam.setClientParamsExtWordDetailsForEnPredScore(false);
        try {
            Log.d(TAG, "coreLaunchParam: " + coreLaunchParam.getCoreLaunchParams());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return coreLaunchParam;
    }


    /**
     * 结束录音
     */
    @Override
    public void stopRecord() {
        if (!checkEngineInit()) {
            return;
        }
        // Stops only a running take, so a call with nothing recording does nothing.
        if (engine.isRunning()) {
            service.recordStop(engine);
        }
    }


    /**
     * 录音回放
     */
    @Override
    public void replayStart() {
        // Plays the file stored on the last code 5 result; replay errors are received and ignored.
        File replayFile = lastRecordFile.getRecordFile();
        service.replayStart(ContextUtils.getContext(), replayFile, new OnReplayListener() {
            @Override
            public void onError(int errId, ErrorCode.ErrorMsg errMsg) {
            }

            @Override
            public void onBeforeReplay(long preparedEngine) {
            }

            @Override
            public void onAfterReplay(int resultCode) {
                CommonLogger.d(TAG, "回放结束");
            }
        });
    }

    /**
     * 录音回放 停止
     */
    @Override
    public void replayStop() {
        service.replayStop();
    }


    @Override
    public void destroyEngine() {
        // Only the engine is released; isInit stays true, and the next checkEngineInit restarts
        // init because the engine is now null.
        if (engine != null) {
            CommonLogger.e(TAG, "engine destory->" + engine.getPointer());
            engine.destory();
            // Cleared so later calls start a new engine instead of reusing the destroyed one.
            engine = null;
        }
    }

    /**
     * May be null in every startRecord call. onError receives parse, result-error, code 1 and SDK
     * messages; onEvaluateResult gets the score as a string plus the record's resource name.
     */
    public interface EvaluateCallback {

        void onError(String msg);

        void onEvaluateResult(String score, String resName);

        void onRecordState(boolean isRecording);
    }

}
