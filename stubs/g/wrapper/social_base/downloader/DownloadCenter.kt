// Stand-in for the downloader framework's task center (outside code that no registry serves). Each
// task runs on a thread of its own, its bytes fetched through the HTTP service (ed) that ServiceLoader
// finds: the module's UrlDownloader.
package g.wrapper.social_base.downloader

import android.content.Context
import android.net.ConnectivityManager
import g.wrapper.social_base.downloader.DownloadEntity.Companion.CANCELED
import g.wrapper.social_base.downloader.DownloadEntity.Companion.FAILED
import g.wrapper.social_base.downloader.DownloadEntity.Companion.PAUSED
import g.wrapper.social_base.downloader.DownloadEntity.Companion.RUNNING
import g.wrapper.social_base.downloader.DownloadEntity.Companion.SUCCESS
import org.json.JSONObject
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

class DownloadCenter private constructor() {

    @Volatile
    private var context: Context? = null

    private val entities = ConcurrentHashMap<Int, DownloadEntity>()

    private val service: ed by lazy { ServiceLoader.load(ed::class.java, ed::class.java.classLoader).first() }

    fun getDownloadEntity(id: Int): DownloadEntity? = entities[id]

    /** A task whose file no longer holds the bytes it wrote can't go on from them. */
    fun isInvalid(entity: DownloadEntity) = entity.file.length() < entity.curBytes

    fun canResume(id: Int) = entities[id]?.status in listOf(FAILED, PAUSED, CANCELED)

    fun isDownloading(id: Int) = entities[id]?.worker?.isAlive == true

    /** Runs the task again from the bytes already written. */
    fun resume(id: Int) {
        entities[id]?.let { run(it) }
    }

    fun restart(id: Int) {
        entities[id]?.let {
            it.curBytes = 0
            run(it)
        }
    }

    /** A running task stops where it is; one that isn't running has nothing to pause. */
    fun pause(id: Int) = stop(id, PAUSED, false)

    fun cancel(id: Int, deleteFile: Boolean) = stop(id, CANCELED, deleteFile)

    fun setThrottleNetSpeed(id: Int, bytePerSecond: Long) {
        val entity = entities[id] ?: return
        entity.throttleNetSpeed = bytePerSecond
        (entity.connection as? dw)?.a(bytePerSecond)
    }

    // callbacks always come on the download's own thread, never on the main one
    fun setListener(id: Int, listener: DownloadListenerAdapter?, onMainThread: Boolean) {
        entities[id]?.listener = listener
    }

    internal fun download(entity: DownloadEntity): Int {
        entity.id = getDownloadId(entity.url, entity.savePath)
        entities[entity.id] = entity
        run(entity)
        return entity.id
    }

    private fun stop(id: Int, status: Int, deleteFile: Boolean) {
        val entity = entities[id] ?: return
        synchronized(entity) {
            entity.deleteFile = deleteFile
            if (entity.realStatus == RUNNING) {
                // the run sees this, ends and calls back
                entity.stopStatus = status
                entity.connection?.b()
                return
            }
        }
        if (status == CANCELED) {
            finish(entity, CANCELED)
        }
    }

    private fun run(entity: DownloadEntity) {
        entity.realStatus = RUNNING
        entity.worker = Thread { work(entity) }.apply { start() }
    }

    private fun work(entity: DownloadEntity) {
        entity.listener?.onStart(entity)
        val settings = RemoteSettings.getTaskSettings(entity.id) ?: entity.extraSettings ?: JSONObject()
        @Suppress("DEPRECATION")
        if (entity.wifiOnly && context?.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.type !=
                ConnectivityManager.TYPE_WIFI) {
            return finish(entity, FAILED, error = DownloadError(DownloadError.NOT_WIFI, "not on Wi-Fi"))
        }
        var error: DownloadError? = null
        for (url in listOf(entity.url) + entity.backUpUrls) {
            entity.connectionUrl = url
            repeat(entity.retryCount + 1) {
                error = fetch(entity, url, settings) ?: return finish(entity, SUCCESS)
                if (entity.stopStatus != 0) {
                    return finish(entity, entity.stopStatus)
                }
                if (settings.optInt("auto_resume") != 1) {
                    entity.curBytes = 0
                }
            }
        }
        finish(entity, FAILED, error = error)
    }

    /** One attempt at [url], going on from the bytes already written; null when the file is whole. */
    private fun fetch(entity: DownloadEntity, url: String?, settings: JSONObject): DownloadError? {
        val headers = ArrayList<dr>()
        if (entity.throttleNetSpeed > 0) {
            headers.add(dr("extra_throttle_net_speed", entity.throttleNetSpeed.toString()))
        }
        if (entity.curBytes > 0) {
            headers.add(dr("Range", "bytes=${entity.curBytes}-"))
        }
        val connection = service.a(0, url, headers) ?: return DownloadError(DownloadError.IO, "no answer from $url")
        entity.connection = connection
        try {
            val code = connection.a()
            if (code != 200 && code != 206) {
                return DownloadError(DownloadError.HTTP_STATUS, "HTTP $code from $url")
            }
            if (code == 200) {
                entity.curBytes = 0
            }
            entity.totalBytes = connection.a("Content-Length")?.toLongOrNull()?.plus(entity.curBytes) ?: 0
            if (settings.optInt("force_check_file_length") == 1) {
                lengthError(entity, entity.totalBytes)?.let { return it }
            }
            entity.file.parentFile?.mkdirs()
            FileOutputStream(entity.file, entity.curBytes > 0).use { out ->
                val input = connection.b_()
                val buffer = ByteArray(8192)
                var notified = System.currentTimeMillis()
                while (entity.stopStatus == 0) {
                    val n = input.read(buffer)
                    if (n < 0) {
                        break
                    }
                    out.write(buffer, 0, n)
                    entity.curBytes += n
                    if (System.currentTimeMillis() - notified >= entity.progressInterval) {
                        notified = System.currentTimeMillis()
                        entity.listener?.onProgress(entity)
                    }
                }
            }
        } catch (e: IOException) {
            return DownloadError(DownloadError.IO, e.toString())
        } finally {
            entity.connection = null
            connection.d()
        }
        if (entity.stopStatus != 0) {
            return DownloadError(DownloadError.IO, "stopped")
        }
        val md5 = entity.md5
        if (!md5.isNullOrEmpty()) {
            val digest = MessageDigest.getInstance("MD5")
            DigestInputStream(entity.file.inputStream(), digest).use { it.copyTo(OutputStream.nullOutputStream()) }
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(md5, ignoreCase = true)) {
                return DownloadError(DownloadError.MD5, "md5 $actual, expected $md5")
            }
        }
        return lengthError(entity, entity.file.length())
    }

    private fun lengthError(entity: DownloadEntity, length: Long) =
            if (entity.expectFileLength > 0 && length != entity.expectFileLength) {
                DownloadError(DownloadError.FILE_LENGTH, "length $length, expected ${entity.expectFileLength}")
            } else null

    private fun finish(entity: DownloadEntity, status: Int, error: DownloadError? = null) {
        val final = synchronized(entity) {
            // a stop asked for while the run was ending still counts
            val asked = entity.stopStatus
            entity.stopStatus = 0
            (if (asked != 0) asked else status).also { entity.realStatus = it }
        }
        entity.lastError = error
        val listener = entity.listener
        when (final) {
            SUCCESS -> listener?.onSuccess(entity)
            PAUSED -> listener?.onPause(entity)
            CANCELED -> {
                if (entity.deleteFile) {
                    entity.file.delete()
                }
                listener?.onDelete(entity)
            }
            else -> listener?.onFailed(entity, error!!)
        }
    }

    companion object {
        private val instance = DownloadCenter()

        /** The one center; a context given here is kept for its Wi-Fi check. */
        @JvmStatic
        fun getInstance(context: Context?): DownloadCenter = instance.apply {
            if (context != null) this.context = context.applicationContext
        }

        @JvmStatic
        fun newTask(context: Context?) = DownloadRequest(getInstance(context))

        /** The id of the task that downloads [url] into the folder [savePath]. */
        @JvmStatic
        fun getDownloadId(url: String?, savePath: String?) = "$url|$savePath".hashCode()
    }
}

/** A new task's settings; download() hands it to the center. */
class DownloadRequest internal constructor(private val center: DownloadCenter) {
    private val entity = DownloadEntity()

    fun url(url: String?) = apply { entity.url = url }
    fun backUpUrls(urls: List<String>?) = apply { entity.backUpUrls = urls.orEmpty() }
    fun name(name: String?) = apply { entity.name = name }
    fun savePath(savePath: String?) = apply { entity.savePath = savePath }
    fun md5(md5: String?) = apply { entity.md5 = md5 }
    fun progressInterval(millis: Int) = apply { entity.progressInterval = millis }
    fun retryCount(retryCount: Int) = apply { entity.retryCount = retryCount }
    fun listener(listener: DownloadListenerAdapter?) = apply { entity.listener = listener }
    fun expectFileLength(length: Long) = apply { entity.expectFileLength = length }
    fun onlyWifi(onlyWifi: Boolean) = apply { entity.setOnlyWifi(onlyWifi) }
    fun throttleNetSpeed(bytePerSecond: Long) = apply { entity.throttleNetSpeed = bytePerSecond }
    fun extraSettings(settings: JSONObject?) = apply { entity.extraSettings = settings }

    // labels of the task that nothing in this center reads
    fun taskKey(taskKey: String?) = this
    fun sourceTag(sourceTag: String?) = this
    fun forceEnable(forceEnable: Boolean) = this

    /** Runs the task on a thread of its own and returns its id. */
    fun download(): Int = center.download(entity)
}
