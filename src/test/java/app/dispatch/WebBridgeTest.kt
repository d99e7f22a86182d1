package app.dispatch

import android.os.Looper
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import callbacks.Sink2
import messenger.Channel
import messenger.DartSide
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import webview.*

@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {
    // Shared prefix; each request's method name completes it.
    private val channel = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceived"
    private val manager = Manager()
    private val dart = DartSide(Channel(manager))
    private val bridge = WebBridge(WebBridgeApi(ApiRegistrar(dart, manager)))
    private val view = WebView(RuntimeEnvironment.getApplication())
    // Shadow.newInstanceOf builds the handler without calling its constructor.
    private val handler = Shadow.newInstanceOf(HttpAuthHandler::class.java)

    // Lines logged by the f_2 stub, each "code: message details".
    private fun errors() = ShadowLog.getLogsForTag("f_2").map { it.msg }

    // Both callbacks post to the main looper, so idling it runs them before the checks.
    private fun receive() {
        bridge.onReceivedLoginRequest(view, "realm", null, "args")
        bridge.onReceivedHttpAuthRequest(view, handler, "host", "realm")
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun requestsAreSentOnTheirChannels() {
        // Registering the bridge gives it an identifier. The next test shows that without one
        // nothing is sent.
        manager.addInstance(bridge)
        receive()
        assertEquals(listOf(
            channel + "LoginRequest" to listOf(bridge, view, "realm", null, "args"),
            channel + "HttpAuthRequest" to listOf(bridge, view, handler, "host", "realm"),
        ), dart.received)
        // DartSide answers each message with an empty list, a success, so nothing is logged.
        assertEquals(listOf<String>(), errors())
    }

    @Test
    fun unregisteredBridgeSendsNothingAndReportsIt() {
        receive()
        assertEquals(listOf<Any>(), dart.received)
        // One missing-instance error per request, two in all.
        assertEquals(2, errors().count { it.startsWith("missing-instance-error") })
    }

    @Test
    fun errorAndMissingAnswersAreReported() {
        // A three-element answer is logged as code, message and details.
        Reply(Sink2(4), 1).reply(listOf("code", "message", "details"))
        // No answer on kind 8 names the HTTP auth channel in its error.
        Reply(Sink2(4), 8).reply(null)
        // An empty list counts as success and logs nothing, hence two lines.
        Reply(Sink2(4), 1).reply(listOf<Any>())
        assertEquals(2, errors().size)
        assertEquals("code: message details", errors()[0])
        assertTrue(errors()[1], errors()[1].startsWith("channel-error") && errors()[1].contains(channel + "HttpAuthRequest"))
    }

    @Test
    fun codecRoundTripsMessages() {
        val codec = Channel(manager)
        val long = "x".repeat(300)
        val encoded = codec.encodeMessage(listOf(long, null, listOf(1, 2L, true), bridge))
        // The bytes 44 and 1 give 44 + 1 × 256 = 300, the string's length, low byte first.
        assertEquals(listOf(12, 4, 7, 254, 44, 1), (0..5).map { encoded.get(it).toInt() and 0xff })
        // The bridge decodes back to the same instance registered in manager.
        assertEquals(listOf(long, null, listOf(1, 2L, true), bridge), codec.decodeMessage(encoded))
    }
}
