/*
 * Downloads one file to a local path, resuming from what is already on disk, and reports progress
 * and state changes. run either asks the server for a redirect and downloads from its Location, or
 * downloads straight from mDownloadLocation. Both paths end in doRealDownload, which requests the
 * remaining byte range, checks the status and optionally the MD5, then reports COMPLETE or ERRO.
 * The state callback must be set before run, because it is called without a null check. compareTo
 * orders tasks so that a higher mPriorityId comes first.
 */
package com.lorvelix.network.box.download;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.lorvelix.log.CommonLogger;
import com.lorvelix.network.box.OnProgressUpdateListener;
import com.lorvelix.network.box.ProgressHelper;
import com.lorvelix.network.box.Task;
import com.lorvelix.network.http.RESTUtility;
import com.lorvelix.utils.DigestUtils;
import com.lorvelix.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class DownloadTask extends Task implements Runnable, Comparable {
    private final static String TAG = "DownloadTask";
    private DownloadStateCallback mDownloadStateCallback;
    private OnProgressUpdateListener mOnProgressListener;
    /**
     * Ordering key for compareTo; larger values sort earlier.
     */
    public int mPriorityId;
    /**
     * Local file path that is written to; its existing length becomes the resume offset.
     */
    public String mDownloadFileName;
    /**
     * URL set by the caller; the redirect lookup queries it, and the MD5 check searches it for the
     * file's digest.
     */
    public String mDownloadLocation;
    /**
     * URL actually fetched: either the redirect Location or a copy of mDownloadLocation.
     */
    public String mRealDownloadLocation;
    /**
     * When true, run resolves the download URL through a redirect instead of fetching
     * mDownloadLocation directly.
     */
    public boolean mIsSupport302Location = true;
    //对课件文件是否进行MD5校验，true:校验，false:不校验，默认false
    public boolean mIsCheckMd5 = false;
    /**
     * Headers passed only to the client used for the redirect lookup, not to the file download.
     */
    public ArrayMap<String, String> mCommonHeaders;

    public void setProgressListener(OnProgressUpdateListener onProgressListener) {
        mOnProgressListener = onProgressListener;
    }

    public void setDownloadStateCallback(DownloadStateCallback downloadStateCallback) {
        mDownloadStateCallback = downloadStateCallback;
    }

    @Override
    public void run() {
        CommonLogger.d(TAG, "mDownloadFileName >>> " + mDownloadFileName + ";mPriorityId >>> " + mPriorityId);
        if (mIsSupport302Location) {
            getDownloadLocation();
        } else {
            CommonLogger.d(TAG, "mDownloadFileName >>> " + mDownloadFileName + ";mDownloadLocation >>> " + mDownloadLocation);
            mRealDownloadLocation = mDownloadLocation;
            doRealDownload();
        }
    }

    /**
     * Downloads only when the response is a redirect carrying a non-empty Location; a response that
     * is no redirect, or an IOException, reports ERRO.
     */
    private void getDownloadLocation() {
        Request.Builder builder;
        Request request;
        Response response = null;
        OkHttpClient mHttpClient = RESTUtility.getOkHttpClient(true, mCommonHeaders, "YOUR_SIGNATURE_KEY", null);
        // The query file_type=course is always joined with '?', whether or not mDownloadLocation
        // already has a query.
        builder = new Request.Builder().url(mDownloadLocation + "?file_type=course");
        request = builder.build();
        try {
            response = mHttpClient.newCall(request).execute();
            //url 302
            if (response != null && response.isRedirect()) {
                String location = response.header("Location");
                if (!TextUtils.isEmpty(location)) {
                    mRealDownloadLocation = location;
                    doRealDownload();
                }
            } else {
                mDownloadStateCallback.onDownloadStateChanged(DownloadState.ERRO_DOWNLOAD_TASK);
            }
        } catch (IOException e) {
            e.printStackTrace();
            mDownloadStateCallback.onDownloadStateChanged(DownloadState.ERRO_DOWNLOAD_TASK);
        }

    }

    private void doRealDownload() {
        // START is reported before the file is inspected or any request is made.
        mDownloadStateCallback.onDownloadStateChanged(DownloadState.START_DOWNLOAD_TASK);
        long startPoint = 0;
        // Resume offset: an existing 1024-byte file gives startPoint 1024 and the header
        // bytes=1024-, while a newly created empty file gives bytes=0-, the whole body.
        if (FileUtils.isFileExist(mDownloadFileName)) {
            File file = new File(mDownloadFileName);
            startPoint = file.length();
        } else {
            FileUtils.createFile(mDownloadFileName);
        }
        // The client is built per call from the offset, the target file and the current progress
        // listener, so a listener set after this point does not see this download.
        OkHttpClient mHttpClient = ProgressHelper.download(startPoint, mDownloadFileName, mOnProgressListener);
        Request.Builder builder = new Request.Builder().url(mRealDownloadLocation).header("RANGE", "bytes=" + startPoint + "-");/*断点续传要用到的*/
        Request request = builder.build();
        try {
            Response response = mHttpClient.newCall(request).execute();//发送请求
            if (response == null) {
                return;
            }
            // An error status, or a whole body (200) for a ranged request, was written to the file
            // too: drop it and report ERRO.
            if (!response.isSuccessful() || (startPoint > 0 && response.code() != 206)) {
                FileUtils.deleteFile(mDownloadFileName);
                mDownloadStateCallback.onDownloadStateChanged(DownloadState.ERRO_DOWNLOAD_TASK);
                return;
            }
            if (mIsCheckMd5) {
                // The digest of the whole file on disk must appear somewhere in mDownloadLocation,
                // not in the redirect URL. On a mismatch the file is deleted, so the next run
                // starts again from offset zero.
                if (mDownloadLocation.contains(DigestUtils.md5sum(mDownloadFileName))) {
                    CommonLogger.d("MD5一致");
                    mDownloadStateCallback.onDownloadStateChanged(DownloadState.COMPLETE_DOWNLOAD_TASK);
                } else {
                    FileUtils.deleteFile(mDownloadFileName);
                    CommonLogger.d("MD5不一致");
                    mDownloadStateCallback.onDownloadStateChanged(DownloadState.ERRO_DOWNLOAD_TASK);
                }
            } else {
                mDownloadStateCallback.onDownloadStateChanged(DownloadState.COMPLETE_DOWNLOAD_TASK);//文件下载成功的暴露接口
            }
        } catch (IOException e) {
            mDownloadStateCallback.onDownloadStateChanged(DownloadState.ERRO_DOWNLOAD_TASK);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses numeric order: a task with priority 5 compared with one at 3 returns -1, so an
     * ascending sort puts 5 first. Equal priorities and null both give 0, and an argument that is
     * not a DownloadTask throws ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object another) {
        if (another == null) {
            return 0;
        } else {
            if (this.mPriorityId > (((DownloadTask) another).mPriorityId)) {
                return -1;
            } else if (this.mPriorityId < (((DownloadTask) another).mPriorityId)) {
                return 1;
            } else {
                return 0;
            }
        }

    }
}
