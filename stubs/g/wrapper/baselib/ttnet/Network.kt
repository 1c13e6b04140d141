// Stand-ins for the network library's request and response types (outside code that no registry
// serves). The HTTP work itself is HttpCall's, over the JDK's HttpURLConnection.
package g.wrapper.baselib.ttnet

import android.net.Uri
import android.util.Pair
import com.bytedance.ttnet.INetworkApi
import java.io.InputStream

/** The User-Agent the library sends. */
object ag {
    @JvmStatic
    fun e(): String = System.getProperty("http.agent") ?: ""
}

object cs {
    /** Splits [url] into its base (scheme and authority) and its path; the query goes into [params]. */
    @JvmStatic
    fun a(url: String?, params: MutableMap<String, String>): Pair<String, String> {
        val uri = Uri.parse(url)
        for (name in uri.queryParameterNames) {
            params[name] = uri.getQueryParameter(name) ?: ""
        }
        return Pair("${uri.scheme}://${uri.encodedAuthority}", uri.encodedPath ?: "")
    }
}

object hc {
    /** The api for [baseUrl]: the path and params are joined back onto it for each call. */
    @JvmStatic
    fun a(baseUrl: String, api: Class<INetworkApi>): INetworkApi = object : INetworkApi {
        override fun downloadFile(addCommonParams: Boolean, downloadType: Int, path: String?,
                                  params: Map<String, String>?, headers: List<dx>?, extra: go?): HttpCall {
            val uri = Uri.parse(baseUrl + path.orEmpty()).buildUpon()
            params?.forEach { (name, value) -> uri.appendQueryParameter(name, value) }
            return HttpCall(uri.build().toString(), headers.orEmpty(), extra?.n ?: 0)
        }
    }
}

/** A header: a() name, b() value. */
class dx(private val name: String, private val value: String) {
    fun a() = name
    fun b() = value
}

/** A response: c() status code, d() headers, f() body. */
class dt(private val code: Int, private val headers: List<dx>, private val body: fs?) {
    fun c() = code
    fun d() = headers
    fun f() = body
}

/** A response body. */
class fs(private val stream: InputStream) {
    fun a_() = stream
}

/** Request extras. */
class go {
    // speed limit in bytes per second, 0 for none
    @JvmField
    var n: Long = 0
}
