// Stand-in for kotlin-stdlib's PlatformImplementations under its R8 name c5.a_2: the base way to add
// a suppressed exception, through Throwable.addSuppressed where the platform has it.
package c5

open class a_2 {
    open fun a(cause: Throwable, exception: Throwable) {
        addSuppressed?.invoke(cause, exception)
    }

    private companion object {
        val addSuppressed = Throwable::class.java.methods.firstOrNull { it.name == "addSuppressed" }
    }
}
