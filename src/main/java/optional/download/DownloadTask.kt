/*
 * Wraps one task of the DownloadCenter engine behind IDownloadTask. start() resumes, restarts or
 * leaves alone an existing engine entity for taskId; otherwise it builds a new entity from
 * downloadConfig and attaches the downloadListener adapter. The adapter copies entity state into
 * the single statusInfo object and passes it to the subscriber that subscribe() sets.
 * queryDownloadInfo() fills that same object on demand, so every caller gets one shared instance
 * that later callbacks overwrite. Download speed comes from the lastSampleTime and lastSampleBytes
 * pair, which both callbacks and queries advance.
 */
package optional.download

import android.net.Uri
import android.text.TextUtils
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadTask
import g.wrapper.social_base.downloader.DownloadCenter
import g.wrapper.social_base.downloader.DownloadEntity
import g.wrapper.social_base.downloader.DownloadError
import g.wrapper.social_base.downloader.DownloadListenerAdapter
import g.wrapper.social_base.downloader.RemoteSettings
import org.json.JSONObject
import timber.log.Timber
import kotlin.math.min

/**
 * 包装实现类，封装了下载框架[DownloadCenter]，负责实际的开启/删除/暂停等操作，
 * 之后触发的下载事件会委托给此类的Adapter子类[downloadListener]对象
 */
class DownloadTask(downloadConfig: DownloadConfig, mId: Int) : IDownloadTask {

    val id: Int get() = taskId

    /**
     * Key used for every DownloadCenter lookup, pause, cancel and throttle call. It is set once
     * from mId in init.
     */
    private var taskId: Int = 0

    /**
     * Mutable so that setThrottleNetSpeed and setOnlyWifi can write new values back; a later
     * start() then builds the entity with them.
     */
    var downloadConfig: DownloadConfig = downloadConfig

    /**
     * One instance is reused for the task's whole life. Every callback and query overwrites it and
     * hands out the same reference, so a listener that keeps it sees later changes.
     */
    private val statusInfo: DownloadStatusInfo = DownloadStatusInfo()

    /**
     * Null until subscribe(). Callbacks still update statusInfo while it is null; they just notify
     * no one.
     */
    private var listener: IDownloadListener? = null

    /**
     * Zero means no speed sample has been taken yet; calculateSpeed treats that as the first call.
     */
    private var lastSampleTime: Long = 0

    private var lastSampleBytes: Long = 0

    init {
        this.taskId = mId
    }

    override fun start() {
        Timber.w("DownloadTask, start(), $this")
        var filePath: String? = downloadConfig.filePath
        // An empty configured path falls back to the helper's default path for the context.
        if (TextUtils.isEmpty(filePath)) {
            filePath = DownloadErrorHelper.getDefaultFilePath(downloadConfig.context)
        }
        // If both paths are empty, the subscriber gets a failure with code 1100 and the engine is
        // never called.
        if (TextUtils.isEmpty(filePath)) {
            failWithoutFilePath(downloadConfig, listener)
            Timber.e("DownloadTask, start(), filePath is empty, return, $this")
            return
        }

        val downloadEntity = DownloadCenter.getInstance(downloadConfig.context).getDownloadEntity(taskId)
        // Only an existing entity that the center does not reject as invalid can be reused;
        // otherwise control falls through to create a new task.
        if (downloadEntity != null && !DownloadCenter.getInstance(downloadConfig.context).isInvalid(downloadEntity)) {
            // Only resumable entities are reused. PAUSED resumes and FAILED or CANCELED restart;
            // any other status falls through to the running check below.
            if (DownloadCenter.getInstance(downloadConfig.context).canResume(downloadEntity.id)) {
                when (downloadEntity.status) {
                    DownloadEntity.PAUSED -> {
                        DownloadCenter.getInstance(downloadConfig.context).resume(downloadEntity.id)
                        Timber.e("DownloadTask, start(), resume task: ${downloadEntity.id}, realStatus = ${downloadEntity.realStatus}, return, $this")
                        return
                    }
                    DownloadEntity.FAILED, DownloadEntity.CANCELED -> {
                        DownloadCenter.getInstance(downloadConfig.context).restart(downloadEntity.id)
                        Timber.e("DownloadTask, start(), restart task: ${downloadEntity.id}, realStatus = ${downloadEntity.realStatus}, return, $this")
                        return
                    }
                }
            }
            // Both the entity flag and the center must agree that the task is running. If they
            // disagree, a second new task is created.
            if (downloadEntity.isDownloading() && DownloadCenter.getInstance(downloadConfig.context).isDownloading(downloadEntity.id)) {
                Timber.e("DownloadTask, start(), is downloading, realStatus = ${downloadEntity.realStatus}, return, $this")
                return
            }
        }

        Timber.w("DownloadTask, start(), start new task, $this")

        val entity = DownloadCenter.newTask(downloadConfig.context)
        entity.url(downloadConfig.url)
        entity.taskKey(downloadConfig.taskKey)
        // Backup URLs are passed only when the list is non-null and non-empty.
        if (downloadConfig.urlList != null && downloadConfig.urlList?.size != 0) {
            entity.backUpUrls(downloadConfig.urlList)
        }
        if (downloadConfig.fileName != null && downloadConfig.fileName?.isNotEmpty() == true) {
            entity.name(downloadConfig.fileName)
        } else {
            try {
                val uri = Uri.parse(downloadConfig.url)
                entity.name(uri.lastPathSegment?: "filename${System.currentTimeMillis()}")
            }catch (e:Throwable){
                entity.name("filename${System.currentTimeMillis()}")
                Timber.e("DownloadTask, start(), parseNameFailed, errorMsg is ${e.message}")
            }
        }
        entity.savePath(filePath)
        if (downloadConfig.md5Value != null && downloadConfig.md5Value?.isNotEmpty() == true) {
            entity.md5(downloadConfig.md5Value)
        }
        entity.progressInterval(1000)
        // A negative configured count means use the remote "retry_count" setting, which defaults
        // to 3. The result is then capped at 10, so 15 becomes 10.
        var retryCount: Int = downloadConfig.retryCount
        if (retryCount < 0) {
            retryCount = RemoteSettings.getGlobalSettings().optInt("retry_count", 3)
        }
        retryCount = min(10, retryCount)
        Timber.i("DownloadTask#start, retryCount = $retryCount")
        entity.retryCount(retryCount)
        // The engine talks to the adapter, never to the subscriber directly; this indirection lets
        // subscribe() swap the subscriber at any time.
        entity.listener(downloadListener)
        entity.sourceTag("GSDK")
        entity.forceEnable(true)
        entity.expectFileLength(downloadConfig.expectFileLength)
        entity.onlyWifi(downloadConfig.onlyWifi)
        entity.throttleNetSpeed(downloadConfig.throttleNetSpeed)
        // The same extras are stored in RemoteSettings under taskId and attached to the entity.
        val extra = buildExtras(downloadConfig)
        RemoteSettings.putTaskSettings(taskId, extra)
        entity.extraSettings(extra)
        // The returned id is only logged; taskId keeps the constructor value.
        val downloadId = entity.download()
        Timber.w("DownloadTask, start(), doDownload, task id: $downloadId, $this")
    }

    override fun pause() {
        Timber.w("DownloadTask, pause(), $this")
        DownloadCenter.getInstance(downloadConfig.context).pause(taskId)
    }

    override fun delete(deleteFile: Boolean) {
        Timber.w("DownloadTask, delete($deleteFile), $this")
        // The subscriber learns of the cancel through the adapter's onDelete callback, with status
        // 5.
        DownloadCenter.getInstance(downloadConfig.context).cancel(taskId, deleteFile)
    }

    /**
     * Returns null when the center has no entity for taskId. Error fields are filled only when the
     * converted status is 3 and lastError exists; otherwise they are reset to 0 and "". Because
     * this calls calculateSpeed, a query also moves the speed baseline.
     */
    override fun queryDownloadInfo(): DownloadStatusInfo? {
        val downloadEntity = DownloadCenter.getInstance(downloadConfig.context).getDownloadEntity(taskId)
        if (downloadEntity != null) {
            val status = DownloadErrorHelper.convertStatus(downloadEntity.status)
            val error = downloadEntity.lastError
            if (status == 3 && error != null) {
                val errorInfo = DownloadErrorHelper.convertError(error)
                applyEntity(status, downloadEntity, errorInfo.code, errorInfo.message, error.errorCode, error.errorMessage)
            } else {
                updateFromEntity(status, downloadEntity)
            }
            return statusInfo
        }
        return null
    }

    /**
     * Stored in the config for future starts and also pushed to the engine for the current task.
     */
    override fun setThrottleNetSpeed(throttleNetSpeed: Long) {
        downloadConfig.throttleNetSpeed = throttleNetSpeed
        DownloadCenter.getInstance(downloadConfig.context).setThrottleNetSpeed(taskId, throttleNetSpeed)
    }

    /**
     * The adapter is re-registered only for an existing valid entity. The subscriber is stored in
     * every case, so subscribing before start() works: start() attaches the adapter itself.
     */
    override fun subscribe(downloadListener: IDownloadListener) {
        Timber.w("DownloadTask, subscribe, $this")
        val downloadEntity = DownloadCenter.getInstance(downloadConfig.context).getDownloadEntity(taskId)
        if (downloadEntity != null && !DownloadCenter.getInstance(downloadConfig.context).isInvalid(downloadEntity)) {
            DownloadCenter.getInstance(downloadConfig.context).setListener(taskId, this.downloadListener, false)
        }
        this.listener = downloadListener
    }

    /**
     * Only drops the subscriber. The adapter stays registered and keeps updating statusInfo.
     */
    fun unSubscribe() {
        Timber.w("DownloadTask, unSubscribe, $this")
        this.listener = null
    }

    /**
     * Updates the config and, if one exists, the live entity.
     */
    fun setOnlyWifi(onlyWifi: Boolean) {
        downloadConfig.onlyWifi = onlyWifi
        val entity = DownloadCenter.getInstance(downloadConfig.context).getDownloadEntity(taskId)
        entity?.setOnlyWifi(onlyWifi)
    }
    /**
     * Each callback calls super, refreshes statusInfo with a status code (1 running, 2 success, 3
     * failed, 4 paused, 5 deleted), then notifies the listener.
     */
    private val downloadListener = object : DownloadListenerAdapter() {
        override fun onStart(entity: DownloadEntity) {
            Timber.w(
                    "DownloadTask, onStart, status = ${entity.realStatus}, curBytes = ${entity.curBytes}, " +
                            "totalBytes = ${entity.totalBytes}, DownloadTask(id = $taskId, url = ${downloadConfig.url})")
            super.onStart(entity)
            // Resets the speed baseline so the first progress sample measures from the start.
            lastSampleTime = System.currentTimeMillis()
            lastSampleBytes = entity.curBytes
            updateFromEntity(1, entity)
            listener?.onStart(statusInfo)
        }

        override fun onProgress(entity: DownloadEntity) {
            super.onProgress(entity)
            // Touches only progress fields; url, file and error fields keep earlier values.
            // Progress stays unchanged when totalBytes is 0; 25 of 100 bytes gives 0.25.
            statusInfo.status = 1
            statusInfo.currentUrl = entity.connectionUrl
            statusInfo.downloadedSize = entity.curBytes
            statusInfo.totalSize = entity.totalBytes
            if (entity.totalBytes != 0L) {
                val fraction = (entity.curBytes * 1.0 / entity.totalBytes).toFloat()
                statusInfo.progress = fraction
            }
            statusInfo.downloadSpeed = calculateSpeed(entity)
            listener?.onProgress(statusInfo)
        }

        override fun onPause(entity: DownloadEntity?) {
            Timber.w("DownloadTask, onPause, status = ${entity?.realStatus}, curBytes = ${entity?.curBytes}, totalBytes = ${entity?.totalBytes}, DownloadTask(id = $taskId, url = ${downloadConfig.url})")
            super.onPause(entity)
            // The entity may be null here; applyEntity then sets only the status and clears the
            // error fields.
            updateFromEntity(4, entity)
            listener?.onPause(statusInfo)
        }

        override fun onDelete(entity: DownloadEntity?) {
            Timber.w("DownloadTask, onCanceled, status = ${entity?.realStatus}, curBytes = ${entity?.curBytes}, totalBytes = ${entity?.totalBytes}, DownloadTask(id = $taskId, url = ${downloadConfig.url})")
            super.onDelete(entity)
            updateFromEntity(5, entity)
            listener?.onDelete(statusInfo)
        }

        override fun onSuccess(entity: DownloadEntity) {
            Timber.w("DownloadTask, onSuccessed, status = ${entity.realStatus}, curBytes = ${entity.curBytes}, totalBytes = ${entity.totalBytes}, DownloadTask(id = $taskId, url = ${downloadConfig.url})")
            super.onSuccess(entity)
            updateFromEntity(2, entity)
            // Forced to 1.0 even when totalBytes was 0 and progress was never computed.
            statusInfo.progress = 1.0f
            listener?.onSuccess(statusInfo)
            DownloadErrorHelper.reportDownloadResult(
                0, entity.connectionUrl)
        }

        override fun onFailed(entity: DownloadEntity, error: DownloadError) {
            Timber.e("DownloadTask, onFailed, status = ${entity.realStatus}, errorCode = ${error.errorCode}, errorMsg = ${error.errorMessage}, curBytes = ${entity.curBytes}, totalBytes = ${entity.totalBytes}, DownloadTask(id = $taskId, url = ${downloadConfig.url})")
            super.onFailed(entity, error)
            DownloadErrorHelper.reportDownloadResult(
                1, entity.connectionUrl, error.errorCode, error.errorMessage)
            // The converted code and message go to errorCode and errorMsg, while the raw engine
            // code and message go to the extra fields.
            val errorInfo = DownloadErrorHelper.convertError(error)
            applyEntity(3, entity, errorInfo.code, errorInfo.message,
                error.errorCode, error.errorMessage)
            listener?.onFailed(statusInfo)
        }
    }

    /**
     * Clears every field first, so no values from an earlier run remain. It then copies the URL,
     * file name and path from the config. The parameters shadow the properties of the same names.
     */
    private fun failWithoutFilePath(
        downloadConfig: DownloadConfig?,
        listener: IDownloadListener?
    ) {
        statusInfo.url = ""
        statusInfo.status = 3
        statusInfo.progress = 0.0f
        statusInfo.currentUrl = ""
        statusInfo.filePath = ""
        statusInfo.fileName = ""
        statusInfo.errorCode = 1100
        statusInfo.errorMsg = "error_no_file_path"
        statusInfo.downloadedSize = 0L
        statusInfo.totalSize = 0L
        statusInfo.extraErrorCode = 0
        statusInfo.extraErrorMsg = ""
        statusInfo.downloadSpeed = 0L
        downloadConfig?.let { statusInfo.url = it.url }
        downloadConfig?.let { statusInfo.fileName = it.fileName }
        downloadConfig?.let { statusInfo.filePath = it.filePath }
        downloadConfig?.let { statusInfo.currentUrl = it.url }
        listener?.onFailed(statusInfo)
    }

    private fun buildExtras(config: DownloadConfig): JSONObject? {
        val extras = JSONObject()
        // Booleans are encoded as 1 or 0 under the keys passed to the engine.
        extras.put("force_check_file_length", if (config.preCheckFileLength) 1 else 0)
        extras.put("auto_resume", if (config.autoResume) 1 else 0)
        return extras
    }

    /**
     * Used for non-error updates; passing zeros and empty strings clears any earlier error.
     */
    private fun updateFromEntity(status: Int, entity: DownloadEntity?) {
        applyEntity(status, entity, 0, "", 0, "")
    }

    /**
     * Status and all four error fields are always written. Entity fields are copied only for a
     * non-null entity, and progress is kept when totalBytes is 0.
     */
    private fun applyEntity(
        status: Int,
        entity: DownloadEntity?,
        errorCode: Int,
        errorMsg: String?,
        extraErrorCode: Int,
        extraErrorMsg: String?
    ) {
        statusInfo.status = status
        entity?.let {
            statusInfo.url = it.url
            statusInfo.currentUrl = it.connectionUrl
            statusInfo.filePath = it.savePath
            statusInfo.fileName=it.name
            statusInfo.downloadedSize = it.curBytes
            statusInfo.totalSize = it.totalBytes
            if (it.totalBytes != 0L) {
                val fraction = (it.curBytes * 1.0 / it.totalBytes).toFloat()
                statusInfo.progress = fraction
            }
            statusInfo.downloadSpeed = calculateSpeed(it)
        }
        statusInfo.errorCode = errorCode
        statusInfo.errorMsg = errorMsg
        statusInfo.extraErrorCode = extraErrorCode
        statusInfo.extraErrorMsg = extraErrorMsg
    }

    /**
     * Returns bytes per second since the previous sample. For example, 500000 bytes over 250 ms
     * gives 500000 / 250 * 1000 = 2000000. The first call only records a baseline and returns 0.
     * Every call moves the baseline, so queries between callbacks shorten the measured interval.
     */
    private fun calculateSpeed(entity: DownloadEntity): Long {
        if (lastSampleTime == 0L) {
            lastSampleBytes = entity.curBytes
            lastSampleTime = System.currentTimeMillis()
            return 0L
        }
        val currentBytes = entity.curBytes
        val currentTime = System.currentTimeMillis()
        val bytesDelta = (currentBytes - lastSampleBytes).toFloat()
        val timeDelta = (currentTime - lastSampleTime).toFloat()
        lastSampleBytes = currentBytes
        lastSampleTime = currentTime
        // Two samples in the same millisecond return 0 instead of dividing by zero.
        if (timeDelta == 0f) {
            return 0L
        }
        return ((bytesDelta / timeDelta) * 1000).toLong()
    }

    /**
     * Used by every log line in this class to identify the task.
     */
    override fun toString(): String = "DownloadTask(id=$taskId, url=${downloadConfig.url})"

}
