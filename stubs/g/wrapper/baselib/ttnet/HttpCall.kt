// Stand-in for the network library's call (outside code that no registry serves): a GET through the
// JDK's HttpURLConnection whose body is read no faster than the speed limit in force.
package g.wrapper.baselib.ttnet

import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class HttpCall(private val url: String, private val headers: List<dx>, bytePerSecond: Long) {

    @Volatile
    private var speedLimit = bytePerSecond

    @Volatile
    private var cancelled = false

    @Volatile
    private var connection: HttpURLConnection? = null

    /** Executes the call; an error status gives the error body. */
    fun a(): dt {
        val conn = URL(url).openConnection() as HttpURLConnection
        connection = conn
        for (header in headers) {
            conn.addRequestProperty(header.a(), header.b())
        }
        val code = conn.responseCode
        val responseHeaders = conn.headerFields.flatMap { (name, values) ->
            if (name == null) emptyList() else values.map { dx(name, it) }
        }
        val stream = (if (code >= 400) conn.errorStream else conn.inputStream) ?: ByteArrayInputStream(ByteArray(0))
        return dt(code, responseHeaders, fs(Throttled(stream)))
    }

    /** Cancels the call: a body still being read fails. */
    fun c() {
        cancelled = true
        connection?.disconnect()
    }

    fun f() = cancelled

    /** Changes the limit while the body is being read; 0 lifts it. */
    fun setThrottleNetSpeed(bytePerSecond: Long) {
        speedLimit = bytePerSecond
    }

    private inner class Throttled(stream: InputStream) : FilterInputStream(stream) {
        private var limit = 0L
        private var since = 0L
        private var bytes = 0L

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (limit != speedLimit) {
                limit = speedLimit
                since = System.nanoTime()
                bytes = 0
            }
            // a quarter of a second's worth at most, so a new limit or a cancel is soon seen
            val n = super.read(b, off, if (limit > 0) minOf(len.toLong(), limit / 4 + 1).toInt() else len)
            if (n > 0 && limit > 0) {
                bytes += n
                val ahead = bytes * 1000 / limit - (System.nanoTime() - since) / 1_000_000
                if (ahead > 0) {
                    Thread.sleep(ahead)
                }
            }
            return n
        }
    }
}
