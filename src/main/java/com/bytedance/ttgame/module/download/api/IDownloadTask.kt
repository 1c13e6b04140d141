/*
 * Controls one download: start, pause, delete, change its speed limit, query its state, subscribe.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadTask {
    fun start()
    fun pause()
    fun delete(deleteFile: Boolean)
    fun queryDownloadInfo(): DownloadStatusInfo?
    fun setThrottleNetSpeed(throttleNetSpeed: Long)
    fun subscribe(downloadListener: IDownloadListener)
}
