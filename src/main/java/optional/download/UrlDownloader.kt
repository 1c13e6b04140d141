/*
 * Opens an HTTP download for a URL and wraps the live response in a dw object that a downloader
 * can read, query and cancel. a() builds the request headers, splits the URL through cs.a, gets an
 * INetworkApi from hc.a and runs downloadFile synchronously. The headers go in this order:
 * User-Agent, then the caller's headers, then Accept-Encoding. A failure at any step gives null
 * instead of an exception, except a non-numeric throttle header. The returned object keeps the
 * call and its body stream, and its header lookup goes through findHeaderValue to searchHeader.
 */
package optional.download

import android.text.TextUtils
import android.util.Pair
import com.bytedance.ttnet.INetworkApi
import com.meituan.robust.ChangeQuickRedirect
import com.meituan.robust.PatchProxy
import g.wrapper.baselib.ttnet.ag
import g.wrapper.baselib.ttnet.cs
import g.wrapper.baselib.ttnet.dt
import g.wrapper.baselib.ttnet.dx
import g.wrapper.baselib.ttnet.go
import g.wrapper.baselib.ttnet.hc
import g.wrapper.baselib.utility.bd
import g.wrapper.baselib.utility.z
import g.wrapper.social_base.downloader.dr
import g.wrapper.social_base.downloader.dw
import g.wrapper.social_base.downloader.ec
import g.wrapper.social_base.downloader.ed
import java.io.InputStream
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Holds no instance state; all per-download state lives in the object that a() returns.
 */
class UrlDownloader : ed {

    override fun a(downloadType: Int, url: String?, headers: List<dr>?): ec? {
        // When PatchProxy reports isSupported for the patch hook, its result is returned and the
        // code below is skipped; the same guard opens every method in this class.
        val patchProxyResult = PatchProxy.proxy(arrayOf(downloadType, url, headers), this,
                changeQuickRedirect, false, "8b08a422853ae9baea2bf5f3a967de3f")
        if (patchProxyResult.isSupported) {
            return patchProxyResult.result as ec?
        }
        // A true result from z.a(url) returns null before any header or network work.
        if (z.a(url)) {
            return null
        }
        val retHeaders: MutableList<dx> = ArrayList()
        var ua = ag.e()
        if (TextUtils.isEmpty(ua)) {
            ua += "User-Agent"
        }
        retHeaders.add(dx("User-Agent", ua))

        // the throttle header carries the speed limit and is still forwarded
        var speed: Long = 0
        if (headers != null) {
            for (header in headers) {
                // Each header named extra_throttle_net_speed overwrites speed, so the last one
                // wins; for example a value "2048" gives speed 2048, while a non-numeric value
                // throws NumberFormatException out of a().
                if ("extra_throttle_net_speed" == header.a() && header.b() != null) {
                    speed = header.b().toLong()
                }
                retHeaders.add(dx(header.a(), header.b()))
            }
        }
        // Added after the caller's headers; under HTTP, identity asks the server to send the body
        // without content encoding.
        retHeaders.add(dx("Accept-Encoding", "identity"))
        // Starts empty and is passed to cs.a and then to downloadFile; LinkedHashMap keeps
        // insertion order.
        val params: MutableMap<String, String> = LinkedHashMap()
        val pair: Pair<String, String> = cs.a(url, params)
        val baseUrl = pair.first
        val urlPath = pair.second
        // The pair's first part selects the INetworkApi instance and the second is the path given
        // to downloadFile; a null api skips to the final return null.
        val api: INetworkApi? = hc.a(baseUrl, INetworkApi::class.java)
        val opt = go()
        // Stays 0 when no throttle header was supplied.
        opt.n = speed
        api?.let { downloadApi ->
            val call = downloadApi.downloadFile(false, downloadType, urlPath, params, retHeaders, opt)
                    ?: return null
            var resp: dt? = null
            try {
                // Runs the call on the current thread; any Exception is printed and becomes a null
                // result.
                resp = call.a()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (resp == null) {
                return null
            }
            val response: dt = resp
            val body = response.f()
            body?.run {
                // Taken once and captured, so b_ always hands out this same stream and d closes
                // it.
                val inputStream = this.a_()
                return object : dw {
                    override fun b_(): InputStream {
                        val patchProxyResult = PatchProxy.proxy(arrayOf<Any?>(), this,
                                responseChangeQuickRedirect, false, "64ce75b9b6ed6ba20f095fca1aff1684")
                        if (patchProxyResult.isSupported) {
                            return patchProxyResult.result as InputStream
                        }
                        return inputStream
                    }

                    override fun a(name: String): String? {
                        val patchProxyResult = PatchProxy.proxy(arrayOf<Any?>(name), this,
                                responseChangeQuickRedirect, false, "ae3efda5a48c49b322f845d81fb55827")
                        if (patchProxyResult.isSupported) {
                            return patchProxyResult.result as String?
                        }
                        // Routed through the companion so its patch hook also applies; matching is
                        // case-insensitive over the response's headers.
                        return findHeaderValue(this@UrlDownloader, response.d(), name)
                    }

                    override fun a(): Int {
                        val patchProxyResult = PatchProxy.proxy(arrayOf<Any?>(), this,
                                responseChangeQuickRedirect, false, "d20e9917b6b02fd7a6b914aea0248478")
                        if (patchProxyResult.isSupported) {
                            return patchProxyResult.result as Int
                        }
                        return response.c()
                    }

                    override fun b() {
                        if (PatchProxy.proxy(arrayOf<Any?>(), this, responseChangeQuickRedirect, false,
                                        "65290b8e6689825468be16e582094e6b").isSupported) {
                            return
                        }
                        try {
                            // Any Throwable is printed and swallowed, so b never throws once past
                            // the patch guard.
                            call.c()
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                        }
                    }

                    override fun d() {
                        if (PatchProxy.proxy(arrayOf<Any?>(), this, responseChangeQuickRedirect, false,
                                        "36f57cb628de9c33ec64c9123b200c92").isSupported) {
                            return
                        }
                        try {
                            // call.c runs only when call.f() is false; each step has its own try,
                            // so the stream is still closed if this one fails.
                            if (!call.f()) {
                                call.c()
                            }
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                        }
                        try {
                            inputStream.close()
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                        }
                    }

                    override fun a(bytePerSecond: Long) {
                        if (PatchProxy.proxy(arrayOf<Any?>(bytePerSecond), this, responseChangeQuickRedirect, false,
                                        "9430ca2a309aebe73474296392d60dee").isSupported) {
                            return
                        }
                        // Hands the call, the name setThrottleNetSpeed, a single Long parameter
                        // type and bytePerSecond to bd; no try surrounds it, so exceptions reach
                        // the caller.
                        bd.a(call).a<Any>("setThrottleNetSpeed", arrayOf(Long::class.java), arrayOf(bytePerSecond))
                    }
                }
            }
        }
        // Reached when hc.a gave no api or the response had no body.
        return null
    }

    /**
     * Returns the value of the first header whose name equals name ignoring case, so
     * "content-type" finds "Content-Type" and a later duplicate is never seen; a null list or a
     * null or empty name gives null.
     */
    private fun searchHeader(headers: List<dx>?, name: String?): String? {
        val patchProxyResult = PatchProxy.proxy(arrayOf(headers, name), this,
                changeQuickRedirect, false, "23a0981013588042f5d8b7c1accb5f12")
        if (patchProxyResult.isSupported) {
            return patchProxyResult.result as String?
        }
        headers?.run {
            if (!TextUtils.isEmpty(name)) {
                for (header in this) {
                    if (name!!.equals(header.a(), ignoreCase = true)) {
                        return header.b()
                    }
                }
            }
        }
        return null
    }

    companion object {
        @JvmField
        var changeQuickRedirect: ChangeQuickRedirect? = null

        // patch hook of the returned download response
        @JvmField
        var responseChangeQuickRedirect: ChangeQuickRedirect? = null

        /**
         * Static entry used by the returned object's header lookup; it passes a null receiver and
         * isStatic true to PatchProxy, then delegates to searchHeader on the given instance.
         */
        @JvmStatic
        fun findHeaderValue(urlDownloader: UrlDownloader, headers: List<dx>?, name: String?): String? {
            val patchProxyResult = PatchProxy.proxy(arrayOf(urlDownloader, headers, name), null,
                    changeQuickRedirect, true, "197414814fcadc95bf94e567c3b988ea")
            return if (patchProxyResult.isSupported) {
                patchProxyResult.result as String?
            } else urlDownloader.searchHeader(headers, name)
        }
    }
}
