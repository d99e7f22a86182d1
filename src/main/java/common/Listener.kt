package common

import audio.Sink

/** Hears that a sink's track was released (caller's). */
interface Listener {
    /**
     * [sink] may be null.
     */
    fun onAudioTrackReleased(sink: Sink?)
}
