package messenger

import java.nio.ByteBuffer

/** The host's binary messenger: sends [message] on [channel] and hands the answer, if any, to [reply]. */
interface Codec {
    /**
     * With a null [reply], no answer is handled.
     */
    fun send(channel: String, message: ByteBuffer?, reply: ((ByteBuffer?) -> Unit)?)
}
