// Stand-in for kotlin-stdlib's PlatformImplementations (internal to kotlin-stdlib, so it can't be
// extended from here): the base way to add a suppressed exception, through
// Throwable.addSuppressed where the platform has it.
package compat.throwable

open class PlatformImplementations {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        addSuppressedMethod?.invoke(cause, exception)
    }

    private companion object {
        val addSuppressedMethod = Throwable::class.java.methods.firstOrNull { it.name == "addSuppressed" }
    }
}
