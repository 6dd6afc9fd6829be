package com.lorvelix.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lorvelix.prefs.ConfigPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Screen, device-id and system helpers.
 */
public class SystemTool {

    /**
     * Width in pixels of the area the app draws in.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The phone's IMEI; needs READ_PHONE_STATE and may throw SecurityException or return null
     * (always on Android 10 and later for ordinary apps).
     */
    public static String getPhoneIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getDeviceId();
    }

    /**
     * The device id stored in ConfigPrefs under "uuid" by the splash screen, or null.
     */
    public static String getPhoneIMEILocal() {
        return ConfigPrefs.getInstance().readString("uuid");
    }

    public static String generateRandomUUID() {
        return UUID.randomUUID().toString();
    }

    public static int getUid(Context context) {
        return context.getApplicationInfo().uid;
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The current time in the given SimpleDateFormat pattern.
     */
    public static String getDateTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }
}
