// Stand-ins for small utilities of the base library (outside code that no registry serves).
package g.wrapper.baselib.utility

object z {
    /** True for a null or empty string. */
    @JvmStatic
    fun a(s: String?) = s.isNullOrEmpty()
}

/** Reflection on one object. */
class bd private constructor(private val target: Any) {

    /** Calls the target's public method [name]; a missing method throws NoSuchMethodException. */
    @Suppress("UNCHECKED_CAST")
    fun <T> a(name: String, types: Array<out Class<*>>, args: Array<out Any?>): T? =
            target.javaClass.getMethod(name, *types).invoke(target, *args) as T?

    companion object {
        @JvmStatic
        fun a(target: Any) = bd(target)
    }
}
