package util

import android.util.Log

object Build {
    /**
     * Read once, when the object is first used.
     */
    @JvmField
    val SDK_INT: Int = android.os.Build.VERSION.SDK_INT
}

/** Logging shared by the callbacks; [lock] is held around each log call. */
object Logger {
    @JvmField
    val lock = Any()

    /** The message and, on the next lines, the throwable's stack trace. */
    @JvmStatic
    fun appendThrowable(message: String, throwable: Throwable): String =
        message + "\n  " + Log.getStackTraceString(throwable).trim().replace("\n", "\n  ")

    @JvmStatic
    fun w(tag: String, message: String) {
        // Holding the lock keeps concurrent log calls from interleaving.
        synchronized(lock) { Log.w(tag, message) }
    }
}

interface ListenerEvent {
    fun accept(result: Any?)
}
