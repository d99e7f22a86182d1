package common

import messenger.Channel
import messenger.Codec
import webview.Reply

/** A message channel: encodes with [codec], sends under [name] on [messenger], decodes the answer. */
class Controller(
    @JvmField val messenger: Codec,
    @JvmField val name: String,
    @JvmField val codec: Channel,
    @JvmField val taskQueue: Any?,
) {
    fun send(message: Any?, reply: Reply?) {
        // With no [reply], no answer handler is passed. Otherwise the answer is decoded with the
        // same codec first.
        messenger.send(name, codec.encodeMessage(message), reply?.let { { answer -> it.reply(codec.decodeMessage(answer)) } })
    }
}
