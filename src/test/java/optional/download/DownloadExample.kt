/*
 * Runs one real download through DownloadTask, taking the url, target folder and optional md5 from
 * system properties, and prints each callback, then the state queryDownloadInfo() reports and the
 * saved file's full path. It is meant to be run by hand: nothing is asserted, and a latch keeps
 * the test thread waiting until the download ends.
 */
package optional.download

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import g.wrapper.social_base.downloader.DownloadCenter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Downloads one file as a caller of the module does, printing each callback:
 * mvn -q test -Dtest=DownloadExample -Durl=http://127.0.0.1:8000/some.bin -Ddir=/tmp/downloads [-Dmd5=...]
 */
@RunWith(RobolectricTestRunner::class)
class DownloadExample {

    @Test
    fun download() {
        val config = DownloadConfig().apply {
            context = RuntimeEnvironment.getApplication()
            url = System.getProperty("url")
            filePath = System.getProperty("dir")
            md5Value = System.getProperty("md5")
        }
        // The id is built from the same url and folder the download is given, the way
        // DownloadCenter.getDownloadId builds it.
        val task = DownloadTask(config, DownloadCenter.getDownloadId(config.url, config.filePath))
        val done = CountDownLatch(1)
        task.subscribe(object : IDownloadListener {
            override fun onStart(info: DownloadStatusInfo) = print("onStart", info)
            override fun onProgress(info: DownloadStatusInfo) = print("onProgress", info)
            override fun onPause(info: DownloadStatusInfo) = print("onPause", info)
            override fun onDelete(info: DownloadStatusInfo) = print("onDelete", info)
            override fun onSuccess(info: DownloadStatusInfo) {
                print("onSuccess", info)
                done.countDown()
            }

            override fun onFailed(info: DownloadStatusInfo) {
                print("onFailed", info)
                done.countDown()
            }
        })
        task.start()
        // Only onSuccess and onFailed count the latch down, and await has no time limit, so a
        // download that pauses or never ends keeps the test waiting.
        done.await()
        val info = task.queryDownloadInfo()!!
        print("queryDownloadInfo", info)
        // The file is found under the filePath and fileName that the final state reports.
        println("file: ${File(info.filePath, info.fileName).absolutePath}")
    }

    private fun print(name: String, info: DownloadStatusInfo) {
        println("$name: status ${info.status}, bytes ${info.downloadedSize} of ${info.totalSize}, " +
                "speed ${info.downloadSpeed} B/s, error ${info.errorCode} ${info.errorMsg}, " +
                "extra error ${info.extraErrorCode} ${info.extraErrorMsg}")
    }
}
