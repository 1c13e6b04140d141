package optional.download

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * The one local HTTP server of the tests: serves [files] by path, from a byte on when a Range asks
 * (206), and 404 for any other path, so a test fails a path by leaving it out. Every request is kept.
 */
object TestServer {
    val files = ConcurrentHashMap<String, ByteArray>()
    /**
     * Kept across tests; assertions read the last request or count requests by path.
     */
    val requests = CopyOnWriteArrayList<HttpExchange>()

    /**
     * Port 0 lets the system pick a free port, which url() reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.add(exchange)
            val body = files[exchange.requestURI.path]
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1)
            } else {
                // Only the form bytes=N- is read. For example, bytes=30000- on a 64 000-byte body
                // sends the last 34 000 bytes with 206.
                val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                exchange.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
                exchange.responseBody.write(body, from, body.size - from)
            }
            exchange.close()
        }
        // A pool, so one slow throttled download doesn't hold up the other requests.
        executor = Executors.newCachedThreadPool()
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun count(path: String) = requests.count { it.requestURI.path == path }
}
