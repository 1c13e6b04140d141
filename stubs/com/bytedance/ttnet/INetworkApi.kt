// Stand-in for the network library's download api (outside code that no registry serves);
// g.wrapper.baselib.ttnet.hc builds one for a base url.
package com.bytedance.ttnet

import g.wrapper.baselib.ttnet.HttpCall
import g.wrapper.baselib.ttnet.dx
import g.wrapper.baselib.ttnet.go

interface INetworkApi {
    fun downloadFile(addCommonParams: Boolean, downloadType: Int, path: String?, params: Map<String, String>?,
                     headers: List<dx>?, extra: go?): HttpCall?
}
