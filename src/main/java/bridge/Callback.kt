package bridge

import app.dispatch.Holder
import common.Controller
import java.util.concurrent.atomic.AtomicBoolean

/** Runnable whose work is selected by [kind]; kind 1 reports a finished artwork load on the controller channel. */
class Callback(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val kind: Int,
) : Runnable {

    override fun run() {
        // Other kinds do nothing.
        when (kind) {
            1 -> {
                val controller = first as Controller
                val resumed = second as AtomicBoolean
                val controllerSeq = third as Holder
                val playlistChanged = fourth as AtomicBoolean
                // The values are read when this runs, not when the task was built. The receiver
                // expects this order: sequence, resumed, playlist changed. No reply is expected.
                controller.send(listOf(controllerSeq.value, resumed.get(), playlistChanged.get()), null)
            }
        }
    }
}
