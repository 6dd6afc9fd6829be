/*
 * Merges repeated download requests for the same URL into one underlying download, so that every
 * caller still hears progress and the outcome. The first request for a URL builds a holder and
 * registers it with DownloadManager as both the progress listener and the callback. Later requests
 * for that URL only add their listener and callback to the holder. When DownloadManager reports an
 * error or completion, the holder passes the event to its callbacks in the order they were added,
 * empties its lists and drops the URL from the map, so the next request for that URL starts a new
 * download.
 */
package com.lorvelix.edu.ui.tool;

import android.util.Log;

import com.lorvelix.network.box.OnProgressUpdateListener;

import java.util.HashMap;
import java.util.LinkedList;

public class DownloadClassManager {
    /**
     * Holders of downloads in progress, keyed by URL. An entry lives from realDownload until its
     * holder reports an error or completion.
     */
    private HashMap<String, DownloadInfoHolder> listenerMap = new HashMap<>();

    private static class InstanceHolder{
        public static DownloadClassManager INSTANCE = new DownloadClassManager();
    }

    public static DownloadClassManager getInstance(){
        return InstanceHolder.INSTANCE;
    }

    /**
     * A null listener or callback is not registered, so a caller may ask for only progress or only
     * the result.
     */
    public void download(String url, OnProgressUpdateListener listener, DownloadManager.DownLoadCallBack callBack){
        DownloadInfoHolder holder = listenerMap.get(url);
        if(holder != null){
            if(listener != null)
                holder.progressUpdateListeners.add(listener);
            if(callBack != null) {
                holder.downLoadCallBacks.add(callBack);
            }
        }else{
            realDownload(url, listener, callBack);
        }
    }

    private void realDownload(String url, OnProgressUpdateListener listener, DownloadManager.DownLoadCallBack callBack){
        DownloadInfoHolder holder = new DownloadInfoHolder();
        if(listener != null)
            holder.progressUpdateListeners.add(listener);
        if(callBack != null) {
            holder.downLoadCallBacks.add(callBack);
        }
        holder.url = url;
        listenerMap.put(url,holder);
        // The map entry is stored before the download starts, so a request for the same URL made
        // while it runs joins this holder.
        DownloadManager.getInstance().download(url, holder, holder);
    }

    /**
     * Receives one URL's events from DownloadManager and relays each one to every caller
     * registered for that URL.
     */
    private class DownloadInfoHolder implements OnProgressUpdateListener, DownloadManager.DownLoadCallBack {
        private String url;
        private LinkedList<OnProgressUpdateListener> progressUpdateListeners = new LinkedList<>();
        private LinkedList<DownloadManager.DownLoadCallBack> downLoadCallBacks = new LinkedList<>();
        @Override
        public void onProgressUpdate(long total, int progress) {
            Log.i("download----", "total"+total+"pos"+ progress);
            for(OnProgressUpdateListener progressUpdateListener: progressUpdateListeners){
                Log.i("download----", "----------"+total+"------"+ progress);
                progressUpdateListener.onProgressUpdate(total, progress);
            }
        }

        @Override
        public void onDownLoadError() {
            for(DownloadManager.DownLoadCallBack callBack: downLoadCallBacks){
                callBack.onDownLoadError();
            }
            // The lists are cleared and the map entry removed after the callbacks run, so a later
            // download of the same URL gets a fresh holder and does not notify these callers
            // again.
            progressUpdateListeners.clear();
            downLoadCallBacks.clear();
            listenerMap.remove(url);
        }

        @Override
        public void onDownLoadComplete() {
            Log.i("download----", "onDownLoadComplete");
            for(DownloadManager.DownLoadCallBack callBack: downLoadCallBacks){
                callBack.onDownLoadComplete();
            }
            progressUpdateListeners.clear();
            downLoadCallBacks.clear();
            listenerMap.remove(url);
        }
    }
}
