package com.lorvelix.network.box.download;

/**
 * Shows the order a task moves through; only START, COMPLETE and ERRO are reported by
 * DownloadTask.
 */
public enum  DownloadState {
    // 初始化任务, 开始任务, 校验任务, 完成任务, 异常任务
    INIT_DOWNLOAD_TASK, START_DOWNLOAD_TASK, VERIFY_DOWNLOAD_TASK, COMPLETE_DOWNLOAD_TASK, ERRO_DOWNLOAD_TASK;

}
