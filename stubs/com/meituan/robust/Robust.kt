// Stand-in for the hot-patch framework's hook (outside code, not rebuilt): a method offers its call
// to the redirect set for it, and runs its own body unless the redirect supports that method.
package com.meituan.robust

interface ChangeQuickRedirect {
    fun dispatch(methodId: String, target: Any?, args: Array<out Any?>): PatchProxyResult
}

class PatchProxyResult(@JvmField val isSupported: Boolean, @JvmField val result: Any?)

object PatchProxy {
    @JvmStatic
    fun proxy(args: Array<out Any?>, target: Any?, redirect: ChangeQuickRedirect?, isStatic: Boolean,
              methodId: String): PatchProxyResult =
            redirect?.dispatch(methodId, if (isStatic) null else target, args) ?: PatchProxyResult(false, null)
}
