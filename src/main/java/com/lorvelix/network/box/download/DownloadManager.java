/*
 * Keeps one process-wide download directory. initialize rejects an empty path, stores the path and
 * creates the directory if it is absent; getTargetDirectoryPath returns the stored path, which is
 * null until initialize succeeds.
 */
package com.lorvelix.network.box.download;

import android.text.TextUtils;

import com.lorvelix.exception.QDMobileException;

import java.io.File;

public final class DownloadManager {

    private static final String TAG = "DownloadManager";

    private static String mTargetDirectoryPath;


    public static synchronized void initialize(String targetDir) {
        // TextUtils.isEmpty rejects both null and "" before anything is stored, so a failed call
        // leaves any earlier path in place.
        if (TextUtils.isEmpty(targetDir)) {
            throw new QDMobileException("target directory can not be null!");
        }
        mTargetDirectoryPath = targetDir;
        File targetDirectory = new File(mTargetDirectoryPath);
        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs();
        }
    }

    public static String getTargetDirectoryPath() {
        return mTargetDirectoryPath;
    }
}
