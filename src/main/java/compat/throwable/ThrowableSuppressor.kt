package compat.throwable

/**
 * Adds suppressed exceptions through the platform, except on Android below API 19,
 * where the base implementation handles them.
 */
public open class ThrowableSuppressor : PlatformImplementations() {

    final override fun addSuppressed(cause: Throwable, exception: Throwable) {
        val sdkInt = SdkVersion.sdkInt
        // A null level means the platform version could not be read, so the platform call is used.
        if (sdkInt != null && sdkInt < 19) {
            super.addSuppressed(cause, exception)
        } else {
            cause.addSuppressed(exception)
        }
    }

    /** SDK level read from android.os.Build.VERSION, or null when it is unavailable or not positive. */
    object SdkVersion {
        @JvmField
        val sdkInt: Int? = runCatching {
            // Reflection lets this class load where the Android classes are absent.
            Class.forName("android.os.Build\$VERSION")
                .getField("SDK_INT")
                .get(null) as? Int
        }.getOrNull()?.takeIf { it > 0 }
    }

}
