// Stand-in for the downloader framework's task record, its error and its listener (outside code that
// no registry serves). DownloadCenter writes the record; DownloadTask reads it.
package g.wrapper.social_base.downloader

import org.json.JSONObject
import java.io.File

class DownloadEntity {
    var id = 0

    @Volatile
    var realStatus = 0

    // this center keeps no status apart from the one the run is in
    val status: Int get() = realStatus
    var url: String? = null

    // the url in use: the main one or a backup
    @Volatile
    var connectionUrl: String? = null
    var savePath: String? = null
    var name: String? = null

    @Volatile
    var curBytes = 0L

    // 0 when the server gives no length
    @Volatile
    var totalBytes = 0L

    @Volatile
    var lastError: DownloadError? = null

    internal var backUpUrls: List<String> = emptyList()
    internal var md5: String? = null
    internal var progressInterval = 0
    internal var retryCount = 0

    @Volatile
    internal var listener: DownloadListenerAdapter? = null
    internal var expectFileLength = 0L
    internal var extraSettings: JSONObject? = null

    @Volatile
    internal var wifiOnly = false

    @Volatile
    internal var throttleNetSpeed = 0L

    // what pause() or cancel() asked of the run in progress, and whether the file goes too
    @Volatile
    internal var stopStatus = 0

    @Volatile
    internal var deleteFile = false

    @Volatile
    internal var connection: ec? = null

    @Volatile
    internal var worker: Thread? = null

    internal val file get() = File(savePath, name)

    fun isDownloading() = realStatus == RUNNING

    fun setOnlyWifi(onlyWifi: Boolean) {
        wifiOnly = onlyWifi
    }

    companion object {
        const val RUNNING = 1
        const val FAILED = -1
        const val PAUSED = -2
        const val SUCCESS = -3
        const val CANCELED = -4
    }
}

class DownloadError(val errorCode: Int, val errorMessage: String?) {
    companion object {
        // no answer, a broken connection or a file that can't be written
        const val IO = 1001
        const val HTTP_STATUS = 1002
        const val MD5 = 1003
        const val FILE_LENGTH = 1004
        const val NOT_WIFI = 1005
    }
}

/** Callbacks come on the download's own thread. */
open class DownloadListenerAdapter {
    open fun onStart(entity: DownloadEntity) {}
    open fun onProgress(entity: DownloadEntity) {}
    open fun onPause(entity: DownloadEntity?) {}
    open fun onDelete(entity: DownloadEntity?) {}
    open fun onSuccess(entity: DownloadEntity) {}
    open fun onFailed(entity: DownloadEntity, error: DownloadError) {}
}
