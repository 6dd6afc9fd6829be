/*
 * Scores spoken pronunciation with the TencentSOE library through one app-wide instance. One entry
 * point records to an mp3 file, stops it after a delay and uploads the file in 4096-byte packages.
 * The other starts streaming frame recording with the callback registered and stops it after the
 * delay. Both share isRecording and evaluateCallback, and the shared soeCallback turns the final
 * transmit response into a score or passes on an error, clearing isRecording in both cases.
 * Credentials are decoded from DataCenter on first use.
 */
package com.lorvelix.edu.voice;

import android.os.Handler;
import android.text.TextUtils;

import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.log.CommonLogger;
import com.lorvelix.utils.Base64Utils;
import com.lorvelix.utils.DigestUtils;
import com.lorvelix.utils.FileUtils;
import com.lorvelix.utils.RC4;
import com.tencent.cloud.soe.TencentSOE;
import com.tencent.cloud.soe.model.InitOralProcessResponse;
import com.tencent.cloud.soe.model.SOECallback;
import com.tencent.cloud.soe.model.SOEError;
import com.tencent.cloud.soe.model.TransmitOralProcessResponse;

import java.io.File;

public class SOEVoiceEngine implements ISOEVoice {
    public static final String TAG = "SOEVoiceEngine";

    public static final int DATA_PACKAGE_SIZE = 4096;

    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, and
     * the delayed stop runnables run there.
     */
    private Handler handler = new Handler();
    /**
     * While set, any further start call is ignored; only the final transmit result, an error or
     * release() clears it.
     */
    private boolean isRecording = false;//是否在录音
    private EvaluateCallback evaluateCallback;

    private String secretID;
    private String secretKey;
    private String appID;

    private SOEVoiceEngine() {
    }

    public static SOEVoiceEngine getInstance() {
        return holder.INSTANCE;
    }

    /**
     * The instance is created once, when getInstance first loads this holder class.
     */
    private static class holder {
        static SOEVoiceEngine INSTANCE = new SOEVoiceEngine();
    }

    /**
     * Loads credentials on demand. If the stored credential is empty, initConfig leaves secretID
     * empty, so the next session tries again. Every session gets the same fixed scoring,
     * work-mode, file-type and session settings.
     */
    private TencentSOE newInstance() {
        if (TextUtils.isEmpty(secretID)) {
            initConfig();
        }
        return TencentSOE.newInstance(secretID, secretKey)
                .setSoeAppId(appID)
                .setScoreCoeff(2F)
                .setWorkMode(0)
                .setVoiceFileType(3)
                .setIsLongLifeSession(0);
    }

    @Override
    public void startRecogniseVoice(final int delay, final String originalText, final int evalMode, final String voiceFileMp3, EvaluateCallback callback) {
        if (isRecording) return;
        isRecording = true;
        evaluateCallback = callback;
        TencentSOE.startRecordMp3(getRecordRootPath(), voiceFileMp3);
        // After delay ms, recording stops and the file at the same root plus name plus ".mp3" is
        // uploaded in DATA_PACKAGE_SIZE chunks; release() removes this runnable if it has not run
        // yet.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TencentSOE.stopRecord();
                newInstance()
                        .setRefText(originalText)
                        .setEvalMode(evalMode)
                        .setUserVoiceData(getRecordRootPath() + voiceFileMp3 + ".mp3", DATA_PACKAGE_SIZE)
                        .execute(soeCallback);
            }
        }, delay);
    }


    @Override
    public void startRecogniseVoice(final int delay, final String originalText, final int evalMode, EvaluateCallback callback) {
        if (isRecording) return;
        isRecording = true;
        evaluateCallback = callback;
        newInstance()
                .setEvalMode(evalMode)
                .setRefText(originalText)
                .setCallBack(soeCallback);
        TencentSOE.startFrameRecord();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonLogger.d(TAG, "stopRecogniseVoice");
                stopRecogniseVoice();
            }
        }, delay);
    }

    @Override
    public void stopRecogniseVoice() {
        // Stops frame recording only; isRecording stays set until soeCallback reports a final
        // result or an error.
        TencentSOE.stopFrameRecord();
    }

    @Override
    public void release() {
        evaluateCallback = null;
        handler.removeCallbacksAndMessages(null);
        // Stops both recording modes, because the flag does not record which mode started.
        if (isRecording) {
            TencentSOE.stopRecord();
            TencentSOE.stopFrameRecord();
        }
        isRecording = false;
    }

    private SOECallback soeCallback = new SOECallback() {
        @Override
        public void onInitSuccess(InitOralProcessResponse initOralProcessResponse) {
            CommonLogger.d(TAG, "onInitSuccess" + initOralProcessResponse.getResponse().toString());
        }

        @Override
        public void onTransmitSuccess(int seqId, int end, TransmitOralProcessResponse transmitOralProcessResponse) {
            CommonLogger.d(TAG, "onTransmitSuccess==" + seqId + "=" + end + "==" + transmitOralProcessResponse.toString());
            // Only the final package (end == 1) produces a score: the ceiling of accuracy times
            // completion, e.g. 85.2 × 0.9 = 76.68 gives 77. Earlier packages are only logged.
            if (end == 1) {
                TransmitOralProcessResponse.Response response = transmitOralProcessResponse.getResponse();
                isRecording = false;
                if (evaluateCallback != null)
                    evaluateCallback.onEvaluateResult((int) Math.ceil(response.getPronAccuracy() * response.getPronCompletion()));
            }
        }

        @Override
        public void onError(SOEError soeError) {
            CommonLogger.d(TAG, "onError" + soeError.toString());
            isRecording = false;
            if (evaluateCallback != null)
                evaluateCallback.onError(soeError.getMessage());
        }
    };

    private void initConfig() {
        String credential = DataCenter.getInstance().credential;
        // Leaves the credential fields unset when no credential is stored or hashing throws, so
        // newInstance retries later.
        if(TextUtils.isEmpty(credential) )return;
        String userKey = DataCenter.getInstance().loginInfo.jid + "#" + DataCenter.getInstance().loginInfo.deviceId;
        String key;
        try {
            key = DigestUtils.md5String(userKey);
        } catch (Exception e) {
            return;
        }
        // Decodes the stored credential from Base64, decrypts it with RC4 keyed by the MD5 of
        // "jid#deviceId", and takes fields 0, 2 and 3 of its "&"-separated parts.
        byte[] data = RC4.decryRC4(Base64Utils.decode(credential), key.getBytes());
        String decryptData = new String(data);
        String[] split = decryptData.split("&");
        secretID = split[0];
        secretKey = split[2];
        appID = split[3];
    }

    //获取录音存储路径
    private String getRecordRootPath() {
        // Ends with a separator, so a file name can be appended directly, as the mp3 entry point
        // does.
        return FileUtils.getAppRootPath(FileUtils.getAppRootPath("StarEnglish") + File.separator + "AudioRecord") + File.separator;
    }

    /**
     * The shared soeCallback ends each session with one call here, either a score or an error
     * message.
     */
    public interface EvaluateCallback {
        void onEvaluateResult(int score);

        void onError(String msg);
    }
}
