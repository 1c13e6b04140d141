/*
 * Calls UrlDownloader directly against TestServer. One request with a caller's header is checked
 * for the headers it sends and for the status, header and body it gives back. An empty url and a
 * port with no listener are expected to give null, and a Robust redirect that claims the method is
 * expected to answer null with no request made.
 */
package optional.download

import com.meituan.robust.ChangeQuickRedirect
import com.meituan.robust.PatchProxyResult
import g.wrapper.baselib.ttnet.ag
import g.wrapper.social_base.downloader.dr
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class UrlDownloaderTest {

    @Test
    fun fetchesTheBodyWithTheRequestHeaders() {
        val body = "hello, downloader".toByteArray()
        TestServer.files["/net/hello.txt"] = body
        val connection = UrlDownloader().a(0, TestServer.url("/net/hello.txt?q=1&r=two"), listOf(dr("X-Caller", "yes")))!!
        assertEquals(200, connection.a())
        // The test expects a lookup with a name in odd case to still find Content-Length.
        assertEquals(body.size.toString(), connection.a("content-LENGTH"))
        assertArrayEquals(body, connection.b_().readBytes())
        connection.d()
        val request = TestServer.requests.last()
        // Expects the library's agent string, or the literal name User-Agent when that string is
        // empty.
        assertEquals(ag.e().ifEmpty { "User-Agent" }, request.requestHeaders.getFirst("User-Agent"))
        assertEquals("yes", request.requestHeaders.getFirst("X-Caller"))
        assertEquals("identity", request.requestHeaders.getFirst("Accept-Encoding"))
        assertEquals("q=1&r=two", request.requestURI.query)
    }

    @Test
    fun answersNullForAnEmptyUrlOrARefusedConnection() {
        assertNull(UrlDownloader().a(0, "", null))
        // Binding and then closing a socket leaves a local port with no listener, so the
        // connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertNull(UrlDownloader().a(0, "http://127.0.0.1:$closedPort/file", null))
    }

    @Test
    fun aHookThatSupportsTheMethodAnswersInPlaceOfTheRequest() {
        TestServer.files["/net/hooked.txt"] = ByteArray(1)
        // A redirect that reports the method supported answers for it with null, so no request
        // should reach the server.
        UrlDownloader.changeQuickRedirect = object : ChangeQuickRedirect {
            override fun dispatch(methodId: String, target: Any?, args: Array<out Any?>) = PatchProxyResult(true, null)
        }
        try {
            assertNull(UrlDownloader().a(0, TestServer.url("/net/hooked.txt"), null))
            assertEquals(0, TestServer.count("/net/hooked.txt"))
        } finally {
            // The redirect is static, so it is cleared even if an assertion fails, leaving other
            // tests unhooked.
            UrlDownloader.changeQuickRedirect = null
        }
    }
}
