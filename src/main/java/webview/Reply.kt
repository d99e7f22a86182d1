package webview

import callbacks.Sink2

/**
 * The Dart side's answer: a list of more than one element is an error (code, message, details), any
 * other list success, no answer a connection error on the channel of [kind] (1 login, 8 HTTP auth).
 */
class Reply(@JvmField val callback: Sink2, @JvmField val kind: Int) {
    fun reply(answer: Any?) {
        if (answer !is List<*>) {
            // Every kind other than 1, not only 8, names the HTTP auth method.
            val method = if (kind == 1) "onReceivedLoginRequest" else "onReceivedHttpAuthRequest"
            callback.accept("channel-error",
                "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.$method'.", "")
        } else if (answer.size > 1) {
            callback.accept(answer[0] as String, answer[1] as String?, answer[2])
        } else {
            // An empty or one-element list is success, reported with three nulls.
            callback.accept(null, null, null)
        }
    }
}
