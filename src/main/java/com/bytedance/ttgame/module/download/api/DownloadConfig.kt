package com.bytedance.ttgame.module.download.api

import android.content.Context

/**
 * What a caller asks of one download; DownloadTask reads it in start() and writes the throttle and
 * Wi-Fi settings back into it.
 */
class DownloadConfig {
    /**
     * With filePath null, the tests expect the file under this context's download folder, and
     * failure 1100 when context is null as well.
     */
    var context: Context? = null
    var url: String? = null
    var urlList: List<String>? = null
    var filePath: String? = null
    /**
     * With null, the tests expect the last segment of the url as the name.
     */
    var fileName: String? = null
    var taskKey: String? = null
    var md5Value: String? = null

    // negative: take the remote retry_count
    var retryCount: Int = -1

    // bytes per second, 0 for no limit
    var throttleNetSpeed: Long = 0
    var onlyWifi: Boolean = false

    // 0 when the length is not known in advance
    var expectFileLength: Long = 0

    // check expectFileLength before the body is written instead of after
    var preCheckFileLength: Boolean = false

    // a retry goes on from the bytes already written
    var autoResume: Boolean = false
}
