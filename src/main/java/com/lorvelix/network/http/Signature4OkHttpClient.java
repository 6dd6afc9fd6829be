/*
 * Signs OkHttp requests with credentials set by init and a clock offset learned from server Date
 * headers. getSignature builds a canonical string from method, Content-MD5, an empty content-type
 * line, a date, the prefixed headers in sorted order, and the encoded path with a sorted query. It
 * then takes an HMAC-SHA1 over that string with a key derived from the secret, jid, date and
 * password. RESTUtility calls setTimeOffset after each response, and getSignatureDate uses that
 * offset so the signed date follows the server's clock. All state is static and shared by every
 * client, and init must run first or getSignature returns null and requests go unsigned.
 */
package com.lorvelix.network.http;

import android.text.TextUtils;

import com.lorvelix.log.CommonLogger;
import com.lorvelix.utils.Base64Utils;
import com.lorvelix.utils.DateUtils;
import com.lorvelix.utils.DigestUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.SortedMap;
import java.util.TreeMap;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

public class Signature4OkHttpClient {

    private static final String TAG = Signature4OkHttpClient.class.getSimpleName();

    /**
     * One formatter per thread because SimpleDateFormat keeps mutable state. Locale.US keeps day
     * and month names in English whatever the device language.
     */
    protected final static ThreadLocal<SimpleDateFormat> rfc822DateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        }
    };

    private static String mJid;

    private static String mPwd;

    /**
     * Seconds the device clock is ahead of the server, or negative when behind.
     */
    private static long mTimeOffset;

    /**
     * Both values must be non-null for signing to happen, and a later call replaces them for all
     * clients.
     */
    public static void init(final String jid, final String pwd) {
        mJid = jid;
        mPwd = pwd;
    }

    /**
     * Returns null without credentials. Otherwise it returns the request with Date and jid headers
     * plus the signature, which is null if hashing failed.
     */
    public static Object[] getSignature(Request request, final String secretKey) throws IOException {
        if (mJid == null || mPwd == null) {
            return null;
        }

        StringBuilder canonicalString = new StringBuilder(256);

        // The canonical string starts with fixed lines for method, Content-MD5, content type and
        // date, each ending in a newline.
        canonicalString.append(request.method() + "\n");

        String contentMD5 = "";
        CommonLogger.d(TAG, "================>"+request.header("Content-MD5"));
        if (request.header("Content-MD5") != null) {
            contentMD5 = request.header("Content-MD5");
            CommonLogger.d(TAG, "Content-MD5:"+contentMD5);
        }

        canonicalString.append(contentMD5 + "\n");

        // Content-Type is read but not part of the signed string
        String contentType = "";
        if (request.header("Content-Type") != null) {
            request.header("Content-Type");
        }

        canonicalString.append(contentType + "\n");

        // Set on every call since the formatter is per thread, and the literal GMT in the pattern
        // only holds when it formats in UTC.
        rfc822DateFormat.get().setTimeZone(new SimpleTimeZone(0, "GMT"));
        Date date = getSignatureDate();
        CommonLogger.d(TAG + "date:", "Date:" + date.toGMTString());
        String formatDate = rfc822DateFormat.get().format(date);
        CommonLogger.d(TAG + "date:", "formatDate:" + formatDate);

        // The same formatted date goes into the header, the canonical string and the key, so the
        // server can rebuild all three.
        Request tempRequest = request.newBuilder()
                .header("Date", formatDate)
                .header("X-Qudian-Jid", mJid)
                .build();

        canonicalString.append(formatDate + "\n");

        // TreeMap keeps header names in sorted order, which makes the canonical header lines
        // independent of header order in the request.
        SortedMap<String, Object> pathMap = new TreeMap<String, Object>();

        Headers headers = tempRequest.headers();
        for (int i = 0; i < headers.size(); i++) {
            String s = headers.name(i);

            if (null == s) {
                continue;
            }

            // Lowercased so the prefix match ignores case. The jid header added above always
            // matches the prefix, so it is always signed. A repeated header name keeps a single
            // entry.
            String key = s.toLowerCase(Locale.getDefault());

            if (key.startsWith(HttpConfiguration.QUDIAN_PREFIX)) {
                String value = tempRequest.header(key);

                pathMap.put(key, value);
            }
        }
        for (Map.Entry<String, Object> entry : pathMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (key.startsWith(HttpConfiguration.QUDIAN_PREFIX)) {
                canonicalString.append(key);
                canonicalString.append(':');
                canonicalString.append(value);
                canonicalString.append("\n");
            }
        }
        String canonicalValue = tempRequest.url().toString();

        try {
            java.net.URL u = new java.net.URL(canonicalValue);
            // The encoded path is appended right after the last header line with no newline
            // between them.
            canonicalString.append(HttpUtils.urlEncode(u.getPath(), true));
            String query = u.getQuery();
            if (!TextUtils.isEmpty(query)) {
                // Each part is split at its first '='. Parts with a non-empty value go into the
                // map, with later duplicates winning, and a part with no value, such as "a=",
                // becomes subPath without its '=', the last one winning. Values are the raw,
                // still-encoded query text. Example: "acl&b=2&a=1" becomes the path followed by
                // "?acl&a=1&b=2".
                String[] args = query.split("&");
                HashMap<String, String> tempMap = new HashMap<String, String>();
                String subPath = null;
                for (int i = 0, count = args.length; i < count; i++) {
                    String[] tempQuery = args[i].split("=", 2);
                    if (tempQuery.length > 1 && !tempQuery[1].isEmpty()) {
                        tempMap.put(tempQuery[0], tempQuery[1]);
                    } else if (!TextUtils.isEmpty(tempQuery[0])) {
                        subPath = tempQuery[0];
                    }
                }

                CommonLogger.d(TAG, tempMap.toString());

                String[] keys = tempMap.keySet().toArray(new String[tempMap.size()]);
                Arrays.sort(keys);
                for (String s : keys) {
                    CommonLogger.d(TAG, "after order:" + s);
                }

                // separator before the next query part: '?' first, '&' afterwards
                int i = '?';
                if (!TextUtils.isEmpty(subPath)) {
                    canonicalString.append('?');
                    canonicalString.append(subPath);
                    i = '&';
                }

                for (String key : keys) {
                    canonicalString.append((char) i);
                    canonicalString.append(key);
                    String value = tempMap.get(key);
                    if (value != null) {
                        canonicalString.append("=");
                        canonicalString.append(value);
                    }
                    i = '&';
                }
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
            // A malformed URL is an IOException, so it propagates and the request fails instead of
            // going out unsigned.
            throw e;
        }

        CommonLogger.d(TAG, "stringToSign: " + canonicalString.toString());

        String ssig = null;
        CommonLogger.d(TAG, "expireTime:" + formatDate);

        try {
            // The key is MD5 of the secret, a colon and the MD5 of jid, date and password joined
            // by colons, so it changes with every date string.
            String key = DigestUtils.md5String(secretKey + ":" + DigestUtils.md5String(mJid + ":" + formatDate + ":" + mPwd));
            byte[] signBytes = DigestUtils.getHmacSHA1("HmacSHA1", canonicalString.toString(), key);
            ssig = Base64Utils.encode(signBytes);
            // Only the ten characters at positions 5 to 14 of the encoded HMAC are kept.
            ssig = ssig.substring(5, 15);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in hashing or encoding leaves the signature null, but the dated request
            // is still returned.
            ssig = null;
        }

        CommonLogger.d(TAG, "ssig: " + ssig);
        return new Object[]{tempRequest, ssig};
    }

    /**
     * Moves the current time back by the offset. A device 30 s ahead has offset 30, so the signed
     * date is shifted back 30 000 ms to match the server.
     */
    private static Date getSignatureDate() {
        Date signatureDate = new Date();
        long timeOffset = getTimeOffset();
        CommonLogger.d(TAG,"timeOffset >>>>:"+timeOffset);
        if (timeOffset != 0) {
            long adjustedTime = signatureDate.getTime() - timeOffset * 1000L;
            signatureDate = new Date(adjustedTime);
        }
        return signatureDate;
    }

    private static long getTimeOffset() {
        return mTimeOffset;
    }

    /**
     * Overwritten after every response, so one response without a usable Date header resets the
     * offset to 0.
     */
    public static void setTimeOffset(Response response) {
        mTimeOffset = parseClockSkewOffset(response);
        CommonLogger.d(TAG,"setTimeOffset >>> mTimeOffset :"+mTimeOffset);
    }

    /**
     * Device time minus server time, truncated to whole seconds: 2500 ms gives 2 and -1500 ms
     * gives -1. If reading or parsing the Date header throws, the result is 0.
     */
    private static int parseClockSkewOffset(Response response) {
        int mClockSkew = 0;
        DateUtils dateUtils = new DateUtils();
        Date deviceDate = new Date();
        try {
            String serverDateStr = response.header("Date");
            Date serverDate = dateUtils.parseRfc822Date(serverDateStr);
            CommonLogger.d(TAG,"serverDateStr >>:"+serverDateStr);
            CommonLogger.d(TAG,"serverDate >>:"+serverDate);
            CommonLogger.d(TAG,"deviceDate >>:"+deviceDate);
            long diff = deviceDate.getTime() - serverDate.getTime();
            CommonLogger.d(TAG,"diff >>:"+diff);
            mClockSkew = (int) (diff / 1000);
        } catch (ParseException pe) {
        } catch (RuntimeException re) {
        }
        return mClockSkew;
    }
}
