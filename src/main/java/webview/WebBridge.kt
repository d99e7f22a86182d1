package webview

import android.os.Handler
import android.os.Looper
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import app.dispatch.DispatchTask
import messenger.Channel
import messenger.Codec

/** Forwards a WebView's requests to the Dart side through [api]. */
class WebBridge(@JvmField val api: WebBridgeApi) : WebViewClient() {

    override fun onReceivedLoginRequest(view: WebView, realm: String, account: String?, args: String) {
        // Posted to the main looper, so nothing is sent until that looper runs the task, even when
        // called on it.
        Handler(Looper.getMainLooper()).post(DispatchTask(this, view, realm, account, args, 2))
    }

    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
        Handler(Looper.getMainLooper()).post(DispatchTask(this, view, handler, host, realm, 3))
    }
}

class WebBridgeApi(@JvmField val ref: ApiRegistrar)

/** What the channels share: the messenger and the instance manager. */
class ApiRegistrar(@JvmField val messenger: Codec, @JvmField val instanceManager: Manager) {
    /**
     * Each call builds a new codec over the shared instance manager.
     */
    fun codec(): Channel = Channel(instanceManager)
}
