/*
 * Receives each DownloadState change that a DownloadTask reports while it runs.
 */
package com.lorvelix.network.box.download;

public interface DownloadStateCallback {
    void onDownloadStateChanged(DownloadState downloadState);
}
