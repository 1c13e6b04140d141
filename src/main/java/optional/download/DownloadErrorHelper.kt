package optional.download

import android.content.Context
import android.os.Environment
import g.wrapper.social_base.downloader.DownloadEntity
import g.wrapper.social_base.downloader.DownloadError
import timber.log.Timber

/**
 * Turns the download center's statuses and errors into the values of the download API, and gives
 * the default download folder.
 */
object DownloadErrorHelper {

    class ErrorInfo(val code: Int, val message: String)

    /** The app's own download folder; null without a context. */
    fun getDefaultFilePath(context: Context?): String? =
            context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath

    /** 1 downloading, 2 success, 3 failed, 4 paused, 5 deleted. */
    fun convertStatus(status: Int): Int = when (status) {
        DownloadEntity.SUCCESS -> 2
        DownloadEntity.FAILED -> 3
        DownloadEntity.PAUSED -> 4
        DownloadEntity.CANCELED -> 5
        else -> 1
    }

    /**
     * Any error not listed here, IO errors included, is reported as 1105.
     */
    fun convertError(error: DownloadError): ErrorInfo = when (error.errorCode) {
        DownloadError.HTTP_STATUS -> ErrorInfo(1101, "error_http_status")
        DownloadError.MD5 -> ErrorInfo(1102, "error_md5")
        DownloadError.FILE_LENGTH -> ErrorInfo(1103, "error_file_length")
        DownloadError.NOT_WIFI -> ErrorInfo(1104, "error_not_wifi")
        else -> ErrorInfo(1105, "error_network")
    }

    /** result: 0 success, 1 failure. No reporting service is part of this module: it goes to the log. */
    fun reportDownloadResult(result: Int, url: String?, code: Int = 0, message: String? = null) {
        // Only a log line: nothing is sent and nothing is returned.
        Timber.i("DownloadErrorHelper, download result = $result, url = $url, code = $code, message = $message")
    }
}
