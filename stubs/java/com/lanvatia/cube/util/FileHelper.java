// Stand-in for the speech SDK's file helper: copies bundled assets into the files dir once; it records for real but does no real pronunciation scoring.
package com.lanvatia.cube.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileHelper {

    private static final String TAG = "FileHelper";

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    // Copies the provision asset into the files dir unless it is already there.
    public static File extractProvisionOnce(Context context, String name) {
        File target = new File(getFilesDir(context), name);
        if (!target.exists()) {
            copyAsset(context, name, target);
        }
        return target;
    }

    // Copies a resource asset into the files dir once and, for a zip, unpacks it there.
    public static File extractResourceOnce(Context context, String name) {
        File target = new File(getFilesDir(context), name);
        if (!target.exists() && copyAsset(context, name, target) && name.endsWith(".zip")) {
            try {
                unzip(target, getFilesDir(context));
            } catch (IOException e) {
                Log.w(TAG, "unzip " + name + " failed", e);
            }
        }
        return target;
    }

    private static boolean copyAsset(Context context, String name, File target) {
        try (InputStream in = context.getAssets().open(name);
             OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "no asset " + name + ": " + e.getMessage());
            target.delete();
            return false;
        }
    }

    private static void unzip(File zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
