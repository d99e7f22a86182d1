/*
 * Declares the contracts between a media controller and its session. ItemsCallback delivers item
 * lists for a controller's record, CommandHandler runs a command on a SessionHost and returns a
 * result, and SessionResult carries a numeric result code.
 */
package app.dispatch

/** The controller's listener (caller's). */
interface ControllerCallback {
    fun onPause()
    fun onPlay()
    fun onPrepare()
    fun stop()
    fun onRelease()
    fun setItems(items: List<*>?)
}

interface ItemsCallback {
    fun onItems(listener: ControllerCallback, record: ControllerRecord?, items: List<*>?)
}

interface CommandHandler {
    fun handle(session: SessionHost, record: ControllerRecord?, sampleOffsetUs: Int): Any
}

class ControllerRecord

/** The session that runs commands (caller's). */
interface SessionHost {
    val player: Any?
    fun onCommand(record: ControllerRecord?)
}

class SessionResult(@JvmField val resultCode: Int)
