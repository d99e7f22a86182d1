// Stand-in for the Dart side of the message channels (the host's): keeps each message, decoded,
// and answers as the Dart handler does, with an empty list (success).
package messenger

import java.nio.ByteBuffer

class DartSide(private val codec: Channel) : Codec {
    /** Each message received: its channel and its decoded value. */
    @JvmField
    val received = ArrayList<Pair<String, Any?>>()

    override fun send(channel: String, message: ByteBuffer?, reply: ((ByteBuffer?) -> Unit)?) {
        received.add(channel to codec.decodeMessage(message))
        reply?.invoke(codec.encodeMessage(emptyList<Any>()))
    }
}
