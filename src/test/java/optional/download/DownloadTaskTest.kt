/*
 * Drives DownloadTask end to end under Robolectric against the local TestServer. Each test serves
 * random bytes at a path of its own, builds a task with newTask and reads the callbacks that a
 * Recorder queued from the download thread, in the order they arrived. One Recorder may serve
 * several runs in a test, so every recorded callback has to be taken in turn, with end() taking a
 * run's onStart and then its ending callback. Paths differ from test to test because TestServer
 * and its list of requests are shared by every test, and global RemoteSettings values are removed
 * again in a finally block.
 */
package optional.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import g.wrapper.social_base.downloader.DownloadCenter
import g.wrapper.social_base.downloader.RemoteSettings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DownloadTaskTest {

    @get:Rule
    val folder = TemporaryFolder()

    /** Keeps each callback but onProgress with the values it was handed; [onProgress] runs on progress. */
    class Recorder(private val onProgress: (DownloadStatusInfo) -> Unit = {}) : IDownloadListener {
        // Copies the values at callback time, so what a test reads doesn't depend on the info
        // object staying unchanged afterwards.
        class Event(val name: String, val status: Int, val errorCode: Int, val extraErrorCode: Int,
                    val progress: Float, val downloadedSize: Long, val totalSize: Long, val currentUrl: String?)

        // Filled on the download thread and drained on the test thread; a blocking queue lets
        // next() wait for a callback to arrive.
        val events = LinkedBlockingQueue<Event>()

        // Volatile because onProgress writes it on the download thread and the test reads it after
        // the run.
        @Volatile
        var speed = 0L

        private fun add(name: String, info: DownloadStatusInfo) {
            events.add(Event(name, info.status, info.errorCode, info.extraErrorCode, info.progress,
                    info.downloadedSize, info.totalSize, info.currentUrl))
        }

        override fun onStart(info: DownloadStatusInfo) = add("onStart", info)
        override fun onPause(info: DownloadStatusInfo) = add("onPause", info)
        override fun onDelete(info: DownloadStatusInfo) = add("onDelete", info)
        override fun onSuccess(info: DownloadStatusInfo) = add("onSuccess", info)
        override fun onFailed(info: DownloadStatusInfo) = add("onFailed", info)
        override fun onProgress(info: DownloadStatusInfo) {
            speed = info.downloadSpeed
            onProgress.invoke(info)
        }

        // Waits up to 20 s for the next callback and fails unless it has this name; on a timeout
        // poll gives null, so the assertion fails on a null name before the !! is reached.
        fun next(name: String): Event {
            val event = events.poll(20, TimeUnit.SECONDS)
            assertEquals(name, event?.name)
            return event!!
        }

        /** The callback that ends a run, after its onStart. */
        fun end(): Event {
            // The ending callback's name isn't checked here; each caller asserts onSuccess,
            // onFailed, onPause or onDelete itself.
            next("onStart")
            return events.poll(20, TimeUnit.SECONDS)!!
        }
    }

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Random bytes of the given size, published under path so TestServer answers with them, and
     * returned so they can be compared with the file written.
     */
    private fun serve(path: String, size: Int = 20_000) = Random.nextBytes(size).also { TestServer.files[path] = it }

    /**
     * Defaults for every test: a real context, the server url, the temporary folder and no
     * retries, so a failing url is asked for once; configure runs last and can override any of
     * them.
     */
    private fun newTask(path: String, recorder: Recorder?, configure: DownloadConfig.() -> Unit = {}): DownloadTask {
        val config = DownloadConfig().apply {
            context = this@DownloadTaskTest.context
            url = TestServer.url(path)
            filePath = folder.root.path
            retryCount = 0
            configure()
        }
        // The id is worked out from the folder the download will land in, the default folder when
        // filePath is null, so it matches the id DownloadCenter.download gives an entity with the
        // same url and folder.
        val savePath = config.filePath ?: DownloadErrorHelper.getDefaultFilePath(config.context)
        return DownloadTask(config, DownloadCenter.getDownloadId(config.url, savePath)).apply { recorder?.let { subscribe(it) } }
    }

    @Test
    fun startDownloadsTheFileNamedFromTheUrl() {
        val body = serve("/start/first.bin")
        val recorder = Recorder()
        newTask("/start/first.bin", recorder).start()
        assertEquals(1, recorder.next("onStart").status)
        val success = recorder.next("onSuccess")
        assertEquals(2, success.status)
        assertEquals(1.0f, success.progress)
        assertEquals(body.size.toLong(), success.downloadedSize)
        assertEquals(body.size.toLong(), success.totalSize)
        // With no fileName set, the test expects the last segment of the url, first.bin, as the
        // saved name.
        assertArrayEquals(body, File(folder.root, "first.bin").readBytes())
    }

    @Test
    fun startWithoutFilePathUsesTheDefaultFolderOrFailsWithoutContext() {
        val body = serve("/default/file.bin")
        val recorder = Recorder()
        newTask("/default/file.bin", recorder) { filePath = null }.start()
        assertEquals("onSuccess", recorder.end().name)
        assertArrayEquals(body, File(DownloadErrorHelper.getDefaultFilePath(context), "file.bin").readBytes())

        // With neither a folder nor a context there is nowhere to save, since getDefaultFilePath
        // gives null without a context.
        newTask("/default/file.bin", recorder) { filePath = null; context = null }.start()
        // Taken with next rather than end: the test expects onFailed with no onStart before it,
        // and code 1100, which is none of the codes convertError maps to.
        val failed = recorder.next("onFailed")
        assertEquals(3, failed.status)
        assertEquals(1100, failed.errorCode)
    }

    @Test
    fun pauseThenStartResumesFromTheBytesWritten() {
        val body = serve("/pause/file.bin", 64_000)
        lateinit var task: DownloadTask
        // The first progress callback pauses the task; onProgress isn't queued, so the next event
        // after onStart is onPause.
        val recorder = Recorder { task.pause() }
        // At 32 000 B/s the 64 000 bytes take about 2 s, so a progress callback, and the pause it
        // triggers, comes partway through the file.
        task = newTask("/pause/file.bin", recorder) { throttleNetSpeed = 32_000 }
        task.start()
        val paused = recorder.end()
        assertEquals(4, paused.status)
        // Strictly partial: at least one byte written and not the whole body.
        assertTrue(paused.downloadedSize in 1 until body.size)

        // Lifts the limit so the rest of the file arrives at full speed.
        task.setThrottleNetSpeed(0)
        task.start()
        assertEquals("onSuccess", recorder.end().name)
        // The second run goes on from the bytes already written, so the last request asks for the
        // range that starts at the paused size.
        assertEquals("bytes=${paused.downloadedSize}-", TestServer.requests.last().requestHeaders.getFirst("Range"))
        assertArrayEquals(body, File(folder.root, "file.bin").readBytes())
    }

    @Test
    fun deleteRemovesTheFileOnlyWhenAsked() {
        serve("/delete/file.bin")
        val recorder = Recorder()
        // fileName overrides the name taken from the url.
        val task = newTask("/delete/file.bin", recorder) { fileName = "named.bin" }
        task.start()
        assertEquals("onSuccess", recorder.end().name)
        val file = File(folder.root, "named.bin")
        // Deleting a finished task still calls onDelete with status 5; only delete(true) removes
        // the file.
        task.delete(false)
        assertEquals(5, recorder.next("onDelete").status)
        assertTrue(file.exists())
        task.delete(true)
        assertEquals(5, recorder.next("onDelete").status)
        assertFalse(file.exists())
    }

    @Test
    fun queryDownloadInfoFollowsTheCenter() {
        // A task that was never started has no state to report.
        assertNull(newTask("/query/never-started.bin", null).queryDownloadInfo())
        val recorder = Recorder()
        val task = newTask("/query/missing.bin", recorder)
        task.start()
        // The path isn't served, so the server answers 404.
        assertEquals("onFailed", recorder.end().name)
        val info = task.queryDownloadInfo()!!
        assertEquals(3, info.status)
        assertEquals(1101, info.errorCode)
        // The extra code is the center's own error code, 1002 here, kept beside the module's 1101
        // for an HTTP status error.
        assertEquals(1002, info.extraErrorCode)
    }

    @Test
    fun failuresAreReportedThenBackupUrlsAndRestartsTried() {
        val recorder = Recorder()
        serve("/fail/file.bin")
        // The test expects 1102 because the random body's md5 differs from this digest.
        newTask("/fail/file.bin", recorder) { md5Value = "0".repeat(32) }.start()
        assertEquals(1102, recorder.end().errorCode)
        serve("/fail/length.bin")
        // The expected 5 bytes differ from the 20 000 served, and with the pre-check the run fails
        // before any file is created.
        newTask("/fail/length.bin", recorder) { expectFileLength = 5; preCheckFileLength = true }.start()
        assertEquals(1103, recorder.end().errorCode)
        assertFalse(File(folder.root, "length.bin").exists())

        // The main path gives 404 and, with no retries, the backup url is tried next; currentUrl
        // reports the one that succeeded.
        newTask("/fail/missing.bin", recorder) { urlList = listOf(TestServer.url("/fail/file.bin")) }.start()
        val success = recorder.end()
        assertEquals("onSuccess", success.name)
        assertEquals(TestServer.url("/fail/file.bin"), success.currentUrl)

        // A second start after a failure runs the download again, and it succeeds once the path is
        // served.
        val task = newTask("/fail/late.bin", recorder)
        task.start()
        assertEquals("onFailed", recorder.end().name)
        serve("/fail/late.bin")
        task.start()
        assertEquals("onSuccess", recorder.end().name)
    }

    @Test
    fun throttleChangedDuringARunSlowsIt() {
        serve("/throttle/file.bin", 64_000)
        lateinit var task: DownloadTask
        // Lowers the limit to 16 000 B/s from the first progress callback on, while the body is
        // still being read.
        val recorder = Recorder { task.setThrottleNetSpeed(16_000) }
        task = newTask("/throttle/file.bin", recorder) { throttleNetSpeed = 32_000 }
        val started = System.currentTimeMillis()
        task.start()
        assertEquals("onSuccess", recorder.end().name)
        // 2 s at the first limit; the second one makes the last half take 2 s alone
        assertTrue(System.currentTimeMillis() - started > 2_500)
        // A positive downloadSpeed shows the progress callbacks reported a measured rate.
        assertTrue(recorder.speed > 0)
    }

    @Test
    fun unSubscribeStopsTheCallbacksButNotTheQuery() {
        serve("/unsubscribe/file.bin")
        val recorder = Recorder()
        val task = newTask("/unsubscribe/file.bin", recorder)
        // Unsubscribing before start means no callback of the run reaches the recorder.
        task.unSubscribe()
        task.start()
        val deadline = System.currentTimeMillis() + 20_000
        // With no callbacks left to wait on, the test polls the state every 50 ms for up to 20 s
        // until status 2.
        while (task.queryDownloadInfo()?.status != 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        assertEquals(2, task.queryDownloadInfo()?.status)
        assertTrue(recorder.events.isEmpty())
    }

    @Test
    fun onlyWifiFailsOffWifiAndRunsOnIt() {
        serve("/wifi/file.bin")
        // Robolectric's shadow lets the test choose which kind of network is active.
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val recorder = Recorder()
        val task = newTask("/wifi/file.bin", recorder) { onlyWifi = true }
        // A mobile network is active, so the onlyWifi run is expected to fail with 1104.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        task.start()
        assertEquals(1104, recorder.end().errorCode)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        task.start()
        assertEquals("onSuccess", recorder.end().name)
    }

    @Test
    fun retryCountDefaultsToTheRemoteOneAndIsCappedAtTen() {
        val recorder = Recorder()
        // Without a remote retry_count the test expects 4 requests: one try and three retries.
        newTask("/retry/unset.bin", recorder) { retryCount = -1 }.start()
        assertEquals("onFailed", recorder.end().name)
        assertEquals(4, TestServer.count("/retry/unset.bin"))

        // A remote retry_count of 25 is expected to be capped at 10, giving 11 requests.
        RemoteSettings.getGlobalSettings().put("retry_count", 25)
        try {
            newTask("/retry/remote.bin", recorder) { retryCount = -1 }.start()
            assertEquals("onFailed", recorder.end().name)
            assertEquals(11, TestServer.count("/retry/remote.bin"))
        } finally {
            // RemoteSettings is global, so the value is removed even if an assertion fails,
            // leaving later tests unaffected.
            RemoteSettings.getGlobalSettings().remove("retry_count")
        }
    }
}
