/*
 * Downloads a zip resource from a configured server, unpacks it into a folder named from the MD5
 * of its URL, and marks that folder finished with a done.ini file. download skips any URL whose
 * folder already has the marker. Otherwise, under a lock, it starts at most one DownloadTaskImpl
 * per URL on JobManager. The task saves the archive to a temp file. When the task reports a
 * completed download, it unpacks the archive, deletes the temp file, writes the marker and calls
 * the caller's callback. On every state change the task removes its own entry, so the URL can be
 * requested again.
 */
package com.lorvelix.edu.ui.tool;

import com.lorvelix.edu.configuration.Constants;
import com.lorvelix.network.box.OnProgressUpdateListener;
import com.lorvelix.network.box.download.DownloadState;
import com.lorvelix.network.box.download.DownloadStateCallback;
import com.lorvelix.network.box.download.DownloadTask;
import com.lorvelix.pool.JobManager;
import com.lorvelix.utils.DigestUtils;
import com.lorvelix.utils.FileUtils;
import com.lorvelix.utils.ZipUtil;

import java.io.File;
import java.util.HashMap;

public class DownloadManager {

    private DownloadManager() {
    }

    private static class InstanceHolder{
        public static DownloadManager INSTANCE = new DownloadManager();
    }

    public static DownloadManager getInstance(){
        return InstanceHolder.INSTANCE;
    }

    /**
     * Running tasks keyed by URL. They are guarded by lock because entries are added in download
     * and removed from each task's state callback.
     */
    private HashMap<String, DownloadTask> taskList = new HashMap<>();
    private Object lock = new Object();

    public interface DownLoadCallBack {
        void onDownLoadError();
        void onDownLoadComplete();
    }

    public static final String TEMP = ".download";
    public static final String DONE_INI = "done.ini";



    /**
     * Returns without touching either the listener or the callback when the URL's resource is
     * already unpacked. A second call for a URL whose task is still in taskList is also ignored,
     * so its listener and callback are not attached.
     */
    public void download(String url, OnProgressUpdateListener progressUpdateListener, DownLoadCallBack callBack){
        if (checkFileIsComplete(url)) {
            return;
        }
        synchronized (lock){
            if(!taskList.containsKey(url)){
                DownloadTaskImpl downloadTask = new DownloadTaskImpl(getTempPath(url), url, progressUpdateListener, callBack);
                taskList.put(url, downloadTask);
                JobManager.getInstance().submitRunnable(downloadTask);
            }
        }
    }
    public void download(String url){
        download(url, null, null);
    }

    public class DownloadTaskImpl extends DownloadTask implements DownloadStateCallback {

        private DownLoadCallBack callBack;
        private String baseUrl;

        public DownloadTaskImpl(String downloadFileName , String baseUrl, OnProgressUpdateListener progressUpdateListener, DownLoadCallBack callBack){
            this.callBack = callBack;
            this.baseUrl = baseUrl;
            this.mDownloadFileName = downloadFileName;
            // The URL passed to download is appended to the configured base, so it is used as a
            // path under that base.
            this.mDownloadLocation = Constants.getDownLoadUrl() + this.baseUrl;
            this.mCommonHeaders = Constants.getCommonPublicHeaders();
            this.mIsCheckMd5 = true;
            setDownloadStateCallback(this);
            setProgressListener(progressUpdateListener);
        }


        @Override
        public void onDownloadStateChanged(DownloadState downloadState) {
            // A completed download counts as success only if the temp file exists and unzips. The
            // marker is written only after a successful unpack, so checkFileIsComplete treats a
            // folder as finished only once unpacking has worked.
            if(downloadState == DownloadState.COMPLETE_DOWNLOAD_TASK){
                if (new File(mDownloadFileName).exists()) {
                    String path = getResPath(baseUrl);
                    if(ZipUtil.decompress(mDownloadFileName, path, true)) {
                        FileUtils.deleteFile(mDownloadFileName);
                        FileUtils.createFile(path + "/" + DONE_INI);
                        if (callBack != null) callBack.onDownLoadComplete();
                    } else if (callBack != null) {
                        callBack.onDownLoadError();
                    }
                } else if (callBack != null) {
                    callBack.onDownLoadError();
                }
            }else if(downloadState == DownloadState.ERRO_DOWNLOAD_TASK && callBack != null){
                callBack.onDownLoadError();
            }
            // This runs for any reported state and after the callback has been called, so
            // afterwards a new download call for the same URL starts a fresh task.
            synchronized (lock){
                taskList.remove(baseUrl);
            }
        }
    }

    /**
     * Temp archive path is root/.temp/<md5 of URL>.download. If hashing throws, an empty string is
     * returned.
     */
    public static String getTempPath(String baseUrl){
        String  fileName = "";
        try {
            fileName = getRootPath() + File.separatorChar + ".temp" + File.separatorChar + DigestUtils.md5String(baseUrl) + TEMP;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }
    /**
     * Unpack folder is root/.res/<md5 of URL>, so each URL maps to one folder. If hashing throws,
     * an empty string is returned.
     */
    public static String getResPath(String baseUrl){
        String  fileName = "";
        try {
            fileName = getResRootPath() + File.separatorChar + DigestUtils.md5String(baseUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }
    public static String getResRootPath(){
        return getRootPath() + File.separatorChar + ".res";
    }

    public static String getRootPath(){
        return FileUtils.getAppRootPath("StarEnglish") + "WareDownload";
    }

    /**
     * A resource counts as present only when both its folder and the done.ini inside it exist. A
     * folder without the marker, for example one left by a failed unpack, is downloaded again.
     */
    public static boolean checkFileIsComplete(String url){
        String newPath = getResPath(url);
        if (!FileUtils.isFileExist(newPath)) {
            return false;
        }
        String doneIni = newPath + File.separator + DONE_INI;
        return FileUtils.isFileExist(doneIni);
    }



}
