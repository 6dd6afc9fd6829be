package com.lorvelix.edu.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Device figures for the device check screen and error reports.
 */
public class DeviceUtil {
    private static final double GB = 1024d * 1024d * 1024d;
    private static final int CPU_SAMPLE_MS = 100;
    // Linux reports process times in clock ticks of 1/100 s.
    private static final int CLOCK_TICKS_PER_SECOND = 100;

    /**
     * Total RAM, e.g. "2.75 GB".
     */
    public static String getTotalMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return formatGb(info.totalMem);
    }

    /**
     * Free space on the app's internal storage, e.g. "0.12 GB".
     */
    public static String getAvailMemory(Context context) {
        StatFs statFs = new StatFs(context.getFilesDir().getPath());
        return formatGb(statFs.getAvailableBytes());
    }

    /**
     * This process's CPU use in percent of all cores, sampled over a short interval (blocks for it);
     * 0 when it cannot be read.
     */
    public static double getCurProcessCpuRate() {
        long cpu1 = getProcessCpuTicks();
        long start = System.nanoTime();
        try {
            Thread.sleep(CPU_SAMPLE_MS);
        } catch (InterruptedException e) {
            return 0;
        }
        long cpu2 = getProcessCpuTicks();
        long wallNs = System.nanoTime() - start;
        if (cpu1 < 0 || cpu2 < 0 || wallNs <= 0) {
            return 0;
        }
        double cpuNs = (cpu2 - cpu1) * 1e9 / CLOCK_TICKS_PER_SECOND;
        return cpuNs * 100 / wallNs / Runtime.getRuntime().availableProcessors();
    }

    /**
     * utime + stime of this process from /proc/self/stat, or -1.
     */
    private static long getProcessCpuTicks() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/self/stat"));
            String line;
            try {
                line = reader.readLine();
            } finally {
                reader.close();
            }
            // Fields after the parenthesised command name start at field 3 (state).
            String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private static String formatGb(long bytes) {
        return String.format(Locale.US, "%.2f GB", bytes / GB);
    }
}
