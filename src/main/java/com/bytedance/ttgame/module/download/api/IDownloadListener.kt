/*
 * Callbacks for a download's start, progress, pause, deletion, success and failure, each handed
 * its current state.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadListener {
    fun onStart(info: DownloadStatusInfo)
    fun onProgress(info: DownloadStatusInfo)
    fun onPause(info: DownloadStatusInfo)
    fun onDelete(info: DownloadStatusInfo)
    fun onSuccess(info: DownloadStatusInfo)
    fun onFailed(info: DownloadStatusInfo)
}
