package tasks

import audio.Sink
import common.Listener

/** Runnable whose work is selected by [kind]; 0x16 tells the listener that the track was released. */
class ListenerTask(@JvmField val kind: Int, @JvmField val listener: Listener, @JvmField val sink: Sink?) : Runnable {
    override fun run() {
        when (kind) {
            // Other kinds do nothing. The call runs on whatever thread runs this task.
            0x16 -> listener.onAudioTrackReleased(sink)
        }
    }
}
