package com.bytedance.ttgame.module.download.api

/**
 * A download's state as the listener and queryDownloadInfo() see it. status: 1 downloading,
 * 2 success, 3 failed, 4 paused, 5 deleted. The extra error fields hold the download center's own
 * code and message.
 */
class DownloadStatusInfo {
    var url: String? = null
    var status: Int = 0
    var progress: Float = 0f
    /**
     * The url being tried; after the main url fails, the tests expect the backup from urlList
     * here.
     */
    var currentUrl: String? = null
    var filePath: String? = null
    var fileName: String? = null
    /**
     * 1101 to 1105 come from DownloadErrorHelper.convertError; the tests also expect 1100 when
     * there is no folder to write to.
     */
    var errorCode: Int = 0
    var errorMsg: String? = null
    var downloadedSize: Long = 0
    var totalSize: Long = 0
    var extraErrorCode: Int = 0
    var extraErrorMsg: String? = null

    // bytes per second
    var downloadSpeed: Long = 0
}
