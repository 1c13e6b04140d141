// Stand-ins for the downloader framework's HTTP service types (outside code that no registry
// serves). The module's UrlDownloader implements ed; DownloadCenter loads it with ServiceLoader.
package g.wrapper.social_base.downloader

import java.io.InputStream

/** A request header: a() name, b() value. */
class dr(private val name: String, private val value: String) {
    fun a() = name
    fun b() = value
}

/** The HTTP service: a GET of [url] with [headers], or null when there is no answer. */
interface ed {
    fun a(downloadType: Int, url: String?, headers: List<dr>?): ec?
}

/** An open connection: b_() the body, a(name) a response header, a() the status, b() cancel, d() end. */
interface ec {
    fun b_(): InputStream
    fun a(name: String): String?
    fun a(): Int
    fun b()
    fun d()
}

/** A connection whose speed limit can change while the body is read. */
interface dw : ec {
    fun a(bytePerSecond: Long)
}
