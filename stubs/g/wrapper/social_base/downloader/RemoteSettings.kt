// Stand-in for the downloader framework's remote settings (outside code that no registry serves):
// values a server would push, here put by the caller.
package g.wrapper.social_base.downloader

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object RemoteSettings {
    private val global = JSONObject()
    private val tasks = ConcurrentHashMap<Int, JSONObject>()

    /** Empty until a caller puts values such as retry_count in it. */
    @JvmStatic
    fun getGlobalSettings(): JSONObject = global

    /** A task's own settings, read by DownloadCenter when the task runs. */
    @JvmStatic
    fun putTaskSettings(id: Int, extras: JSONObject?) {
        extras?.let { tasks[id] = it }
    }

    internal fun getTaskSettings(id: Int): JSONObject? = tasks[id]
}
