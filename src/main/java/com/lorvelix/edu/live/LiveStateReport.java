/*
 * Polls the live room's audio and video quality stats on a fixed timer, tells a listener whether
 * to show a poor-network indicator, and uploads a snapshot from time to time while the network is
 * slow. handleLiveState starts the polling loop on the Handler and cancelReport stops it. doReport
 * turns one stats sample into a LiveStateInfo and sends it as JSON through UploadReportImpl with
 * report type 2. The single instance shares one Handler, so only one loop runs at a time.
 */
package com.lorvelix.edu.live;

import android.os.Handler;

import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.models.LiveStateInfo;
import com.lorvelix.edu.repository.impl.UploadReportImpl;
import com.lorvelix.edu.subscriber.SimpleSubscriber;
import com.lorvelix.log.CommonLogger;
import com.lorvelix.utils.SystemTool;
import com.google.gson.Gson;
import com.tencent.av.sdk.AVQualityStats;
import com.tencent.ilivesdk.ILiveSDK;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LiveStateReport {

    /**
     * Interval between stats polls in milliseconds; dividing the report interval by it gives
     * 180000 / 4000 = 45 ticks between uploads.
     */
    public static final int REFRESH_LIVE_STATE_DURATION = 4 * 1000;//4S
    public static final int REPORT_LIVE_STATE_DURATION = 3 * 60 * 1000;//3分钟

    /**
     * Created on the first handleLiveState call, so it is bound to that thread's Looper and every
     * later poll runs on that thread.
     */
    private Handler handler;
    private Gson gson = new Gson();

    private LiveStateReport() {
    }

    /**
     * Holder idiom: the instance is built when getInstance first touches this class.
     */
    private static class holder {
        private static LiveStateReport INSTANCE = new LiveStateReport();
    }

    public static LiveStateReport getInstance() {
        return holder.INSTANCE;
    }

    /**
     * Clearing pending callbacks first means a second call replaces the running loop instead of
     * adding a parallel one; the listener is captured by the new Runnable and may be null.
     */
    public void handleLiveState(LiveStateReportListener listener) {
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {

            // Tick counter lives inside the Runnable, so each call to handleLiveState starts again
            // from 0.
            int counting = 0;

            @Override
            public void run() {
                AVQualityStats data = null;
                try {
                    // Any failure along the SDK call chain, such as having no room yet, is logged
                    // and leaves data null.
                    data = ILiveSDK.getInstance().getAVContext().getRoom().getAVQualityStats();
                } catch (Exception e) {
                    CommonLogger.d("handleVideoQuality", e.getMessage());
                }
                // Rescheduling happens before the null check, so polling goes on every 4 s even
                // while stats are unavailable.
                handler.postDelayed(this, REFRESH_LIVE_STATE_DURATION);
                if (data == null) {
                    return;
                }

                //RTT大于800ms视为网络差
                if (data.dwRTT > 800) {
                    if (listener != null) {
                        listener.handleVideoQualityView(true);
                    }
                    // An upload happens on a slow tick once counting has reached 45;
                    // counting is then reset to 0, and the increment below makes it 1.
                    if (counting >= REPORT_LIVE_STATE_DURATION / REFRESH_LIVE_STATE_DURATION) {
                        counting = 0;
                        doReport(data);
                    }
                } else {
                    if (listener != null) {
                        listener.handleVideoQualityView(false);
                    }
                }
                // Incremented on every tick that returned stats, slow or not.
                counting++;

                CommonLogger.d("handleVideoQuality", data.wLossRateRecv + "======" + data.wLossRateSend + "====" + data.dwRTT + "===" + Thread.currentThread().getName());
            }
        });
    }


    /**
     * map runs on the thread that calls doReport, which is the Handler's thread; observeOn moves
     * JSON encoding and the upload onto an IO thread.
     */
    private void doReport(AVQualityStats data) {
        Observable.just(data)
                .map(new Func1<AVQualityStats, LiveStateInfo>() {
                    @Override
                    public LiveStateInfo call(AVQualityStats data) {
                        LiveStateInfo liveStateInfo = new LiveStateInfo();
                        // Timestamp is taken when the report is built, formatted as year-month-day
                        // hour:minute:second.
                        liveStateInfo.time = SystemTool.getDateTime("yyyy-MM-dd HH:mm:ss");

                        LiveStateInfo.BasicInfo basicInfo = new LiveStateInfo.BasicInfo();
                        basicInfo.cpuRateApp = data.wExeCpuRate;
                        basicInfo.cpuRateSys = data.wSysCpuRate;
                        basicInfo.sdkVersion = data.sdkVersion;

                        LiveStateInfo.NetWorkInfo netWorkInfo = new LiveStateInfo.NetWorkInfo();
                        netWorkInfo.clientIp = data.clientIp;
                        netWorkInfo.interfaceIp = data.interfaceIp;
                        netWorkInfo.interfacePort = data.port;
                        netWorkInfo.KBPSRecv = data.dwKbpsRecv;
                        netWorkInfo.KBPSSend = data.dwKbpsSend;
                        netWorkInfo.lossRateRecv = data.wLossRateRecv;
                        netWorkInfo.lossRateRecvUdt = data.wLossRateRecvUdt;
                        netWorkInfo.lossRateSend = data.wLossRateSend;
                        netWorkInfo.lossRateSendUdt = data.wLossRateSendUdt;
                        netWorkInfo.packetSend = data.dwPktpsSend;
                        netWorkInfo.rtt = data.dwRTT;

                        liveStateInfo.basicInfo = basicInfo;
                        liveStateInfo.netWorkInfo = netWorkInfo;
                        return liveStateInfo;
                    }
                })
                .observeOn(Schedulers.io())
                .subscribe(new Action1<LiveStateInfo>() {
                    @Override
                    public void call(LiveStateInfo liveStateInfo) {
                        String json = gson.toJson(liveStateInfo);
                        UploadReportImpl uploadReport = new UploadReportImpl();
                        // Sent under the logged-in user's jid with type 2, while ReportHelper uses
                        // type 1 for network error reports; the SimpleSubscriber gets no listener,
                        // so the result is ignored.
                        uploadReport.uploadReport(DataCenter.getInstance().userInfo.jid, json, 2, new SimpleSubscriber<>());
                        CommonLogger.d("===========to_json===========" + json);
                    }
                });
    }

    /**
     * Stops the loop by dropping every pending poll, and does nothing if handleLiveState was never
     * called.
     */
    public void cancelReport() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * Implemented by the screen; it receives true on each slow tick and false on each normal one,
     * on the Handler's thread.
     */
    public interface LiveStateReportListener {
        void handleVideoQualityView(boolean show);
    }
}
