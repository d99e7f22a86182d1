package app.dispatch

import android.graphics.Bitmap
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.MediaSessionCompat.QueueItem
import com.google.common.util.concurrent.Futures
import futures.Future
import java.util.concurrent.Callable
import java.util.concurrent.Executor

/** An artwork load to start: the first [options] bytes of [source], decoded by [loader] on [hints]. */
class Pending(
    @JvmField val loader: BitmapLoader,
    @JvmField val source: ByteArray,
    @JvmField val options: Int,
    @JvmField val hints: Executor,
)

/** Decodes artwork with [TypedDispatcher.decodeOrientedBitmap]; the future fails with its exception. */
class BitmapLoader {
    /**
     * This returns at once and the decode runs as a task on [hints]. An executor that runs tasks
     * inline therefore decodes on the caller's thread.
     */
    fun load(source: ByteArray, options: Int, hints: Executor): Future =
        Futures.submit(Callable<Bitmap> { TypedDispatcher.decodeOrientedBitmap(source, options) }, hints)
}

/**
 * A mutable int shared by reference, so a runnable reads the value as it is when it runs.
 */
class Holder(@JvmField var value: Int)

class Queue(@JvmField val session: LegacySession)

class LegacySession(@JvmField val compat: MediaSessionCompat) {
    companion object {
        /**
         * Replaces the session's whole queue with [queue].
         */
        @JvmStatic
        fun setQueue(compat: MediaSessionCompat, queue: List<QueueItem>) = compat.setQueue(queue)
    }
}

/** Folder types 0-6 are the Bluetooth folder types, so the number stays the same. */
object Idx {
    /**
     * This only widens the value; it is never checked against the range 0-6.
     */
    @JvmStatic
    fun folderTypeToLong(folderType: Int): Long = folderType.toLong()
}
