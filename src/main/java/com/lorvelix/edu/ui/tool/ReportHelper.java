/*
 * Collects the last network request headers, response headers and exception text through setters,
 * and on reportNetError combines them with device details into a ReportInfo. The result is
 * serialized with Gson, re-indented by formatJson and uploaded as type 1 under the login jid. The
 * singleton keeps this state between calls, so each report carries whatever was set last,
 * including values left over from earlier failures that were not overwritten.
 */
package com.lorvelix.edu.ui.tool;

import android.os.Build;

import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.models.ReportInfo;
import com.lorvelix.edu.repository.impl.UploadReportImpl;
import com.lorvelix.edu.subscriber.SimpleSubscriber;
import com.lorvelix.edu.subscriber.SubscriberOnNextListener;
import com.lorvelix.edu.utils.DeviceUtil;
import com.lorvelix.utils.ContextUtils;
import com.google.gson.Gson;

import java.math.BigDecimal;

public class ReportHelper {

    /**
     * Created lazily with double-checked locking in getInstance.
     */
    private static ReportHelper mInstance;

    private String reqHeaders;
    private String rspHeaders;
    private String exception;
    private Gson gson;

    private ReportHelper() {
        gson = new Gson();
    }

    public static ReportHelper getInstance() {
        if (mInstance == null) {
            synchronized (ReportHelper.class) {
                if (mInstance == null) {
                    mInstance = new ReportHelper();
                }

            }
        }
        return mInstance;
    }

    /**
     * Kept until the next call; reportNetError reads it without clearing it.
     */
    public void setReqHeaders(String reqHeaders) {
        this.reqHeaders = reqHeaders;
    }

    public void setRspHeaders(String rspHeaders) {
        this.rspHeaders = rspHeaders;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public void reportNetError() {
        ReportInfo info = new ReportInfo();
        info.devInfo.model = android.os.Build.BRAND + " " + android.os.Build.MODEL;
        // CPU rate rounded half-up to two decimals with a percent sign appended, for example
        // 3.14159 becomes "3.14%".
        String cpu = new BigDecimal(DeviceUtil.getCurProcessCpuRate())
                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "%";
        info.devInfo.cpuUsed = cpu;
        info.devInfo.diskSurplus = DeviceUtil.getAvailMemory(ContextUtils.getContext());
        info.devInfo.version = "android " + Build.VERSION.RELEASE;

        info.netInfo.reqHeaders = this.reqHeaders;
        info.netInfo.rspHeaders = this.rspHeaders;
        info.netInfo.exception = this.exception;

        String json = gson.toJson(info);
        UploadReportImpl ds = new UploadReportImpl();
        // Both listener callbacks are empty, so the upload result and any error are ignored.
        ds.uploadReport(DataCenter.getInstance().loginInfo.jid, formatJson(json), 1,
                new SimpleSubscriber(new SubscriberOnNextListener() {
                    @Override
                    public void onNext(Object o) {
                    }

                    @Override
                    public void onError(int errCode, String message) {
                    }
                }));
    }

    /**
     * 格式化json
     */
    private String formatJson(String json) {
        // Re-indents compact JSON with tabs: a newline after every '{', '[' and ',', and before
        // every '}' and ']', with one tab per open level. For example, {"a":1,"b":[2]} becomes the
        // lines {, tab "a":1,, tab "b":[, two tabs 2, tab ], and }. Quotes are not tracked, so
        // these characters inside string values such as header text also break lines. Empty input
        // returns an empty string.
        StringBuffer buff = new StringBuffer();
        int level = 0;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            // Indent is added only at the start of a new line; level > 0 means an opening bracket
            // was already written, so buff is never empty here.
            if (level > 0 && '\n' == buff.charAt(buff.length() - 1)) {
                buff.append(getLevelStr(level));
            }
            switch (c) {
                case '}':
                case ']':
                    buff.append("\n");
                    // Lowering the level before indenting lines the closing bracket up with the
                    // line that opened it.
                    level--;
                    buff.append(getLevelStr(level));
                    buff.append(c);
                    break;
                case ',':
                    buff.append(c + "\n");
                    break;
                case '{':
                case '[':
                    buff.append(c + "\n");
                    level++;
                    break;
                default:
                    buff.append(c);
                    break;
            }
        }
        return buff.toString();
    }

    /**
     * Returns level tab characters; zero or a negative level gives an empty string.
     */
    private String getLevelStr(int level) {
        StringBuffer levelBuffer = new StringBuffer();
        for (int levelI = 0; levelI < level; levelI++) {
            levelBuffer.append("\t");
        }
        return levelBuffer.toString();
    }

}
