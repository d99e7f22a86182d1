package shared

import common.Builder
import encoding.Priorities

/** Where events are sent: the backend, its extras and the priority. */
class TransportContext(
    @JvmField val backendName: String,
    @JvmField val extras: ByteArray?,
    @JvmField val priority: Priorities,
)

/**
 * Each call gives a new, unused builder of kind 0.
 */
object ContextBuilders {
    /** A builder whose [Builder.build] gives a [TransportContext]. */
    @JvmStatic
    fun builder(): Builder = Builder(0, false)
}
