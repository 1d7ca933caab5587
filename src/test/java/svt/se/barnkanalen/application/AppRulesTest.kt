/*
 * Checks the rules under the shell's screens directly on singletons and helpers, building an
 * activity only where a call needs one. It covers ApplicationState change and request events,
 * NetworkManager's reaction to local connect and disconnect broadcasts, JavascriptController
 * queueing and escaping, WebUtil's required-parameter and development-server checks, and which
 * messages the WebView's JavaScript interceptor consumes. Every test works on the shared
 * ApplicationState instance, which the teardown returns to IDLE with its listeners cleared.
 */
package svt.se.barnkanalen.application

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import svt.se.barnkanalen.activity.MainActivity
import svt.se.barnkanalen.app
import svt.se.barnkanalen.application.ApplicationState.Type
import svt.se.barnkanalen.javascript.JavascriptController
import svt.se.barnkanalen.lastUrl
import svt.se.barnkanalen.network.NetworkManager
import svt.se.barnkanalen.resetAppSingletons
import svt.se.barnkanalen.utils.Constants
import svt.se.barnkanalen.utils.WebUtil

/** The rules that the shell's jobs (launch, page start, navigation, search, network) rest on. */
@RunWith(RobolectricTestRunner::class)
class AppRulesTest {

    /**
     * Read once per test instance. The reset after each test clears this same object's listeners
     * and state rather than replacing it.
     */
    private val state = ApplicationState.instance

    @After
    fun tearDown() = resetAppSingletons()

    @Test
    fun requestOnlyNotifiesListenersButKeepsTheState() {
        val events = mutableListOf<ApplicationState.Event>()
        state.addListener(object : ApplicationStateListener {
            override fun handle(event: ApplicationState.Event) {
                events.add(event)
            }
        })

        // The first change moves IDLE to MAIN. With true as the third argument, the second change
        // is only announced: listeners get an event with current state VIDEO_CHROMECAST and old
        // state MAIN. currentState and the payload stay as they were.
        state.changeState(Type.MAIN, "")
        state.changeState(Type.VIDEO_CHROMECAST, "{}", true)

        assertEquals(Type.MAIN, state.currentState)
        assertEquals("", state.currentEventPayload)
        assertEquals(listOf(Type.IDLE, Type.MAIN), events.map { it.oldState })
        assertEquals(Type.VIDEO_CHROMECAST, events.last().currentState)
        assertTrue(events.last().hasValidPayload())
        // An empty payload is not valid, while "{}" is.
        assertFalse(events.first().hasValidPayload())
    }

    @Test
    fun networkBroadcastsMoveTheStateOnlyFromTheStatesTheyRecover() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = NetworkManager.getInstance()
        // Sets the starting state, then delivers the broadcast synchronously, so the returned
        // state already reflects the receiver.
        fun after(action: String, from: Type): Type {
            state.changeState(from, "")
            LocalBroadcastManager.getInstance(activity).sendBroadcastSync(Intent(action))
            return state.currentState
        }
        manager.startListening(activity)

        // A connect broadcast turns LOADING_FAILED into LOADING and NETWORK_DISCONNECT into
        // NETWORK_CONNECTED, and leaves MAIN alone. A disconnect turns IDLE and LOADING into
        // LOADING_FAILED and SEARCH into NETWORK_DISCONNECT.
        assertEquals(Type.LOADING, after(Constants.Network.BROADCAST_NETWORK_CONNECTED, Type.LOADING_FAILED))
        assertEquals(Type.NETWORK_CONNECTED, after(Constants.Network.BROADCAST_NETWORK_CONNECTED, Type.NETWORK_DISCONNECT))
        assertEquals(Type.MAIN, after(Constants.Network.BROADCAST_NETWORK_CONNECTED, Type.MAIN))
        assertEquals(Type.LOADING_FAILED, after(Constants.Network.BROADCAST_NETWORK_DISCONNECTED, Type.IDLE))
        assertEquals(Type.LOADING_FAILED, after(Constants.Network.BROADCAST_NETWORK_DISCONNECTED, Type.LOADING))
        assertEquals(Type.NETWORK_DISCONNECT, after(Constants.Network.BROADCAST_NETWORK_DISCONNECTED, Type.SEARCH))

        // After stopListening, a disconnect broadcast no longer changes the state.
        manager.stopListening(activity)
        assertEquals(Type.MAIN, after(Constants.Network.BROADCAST_NETWORK_DISCONNECTED, Type.MAIN))
    }

    @Test
    fun pageCommandsWaitForTheStartAndAreEscaped() {
        val web = WebView(app)
        val controller = JavascriptController()
        controller.setWebView(web)

        // The input holds a quote, a backslash and a newline. Nothing is sent before the
        // controller is both marked started and flushed.
        controller.search("Bamse's\\\n")
        assertNull(web.lastUrl)
        controller.setApplicationStarted(true)
        assertNull(web.lastUrl)
        controller.flushCommandQueue()
        // The quote becomes a backslash and a quote, the backslash is doubled, and the newline
        // becomes the two characters backslash and n.
        assertEquals("javascript:window.integration.searchForTitle('Bamse\\'s\\\\\\n');", web.lastUrl)

        // Once started and flushed, commands go out at once. The number is passed as a quoted
        // string, and single quotes inside the JSON payload are escaped.
        controller.chromecastTimeUpdate(1500, "{\"id\":'a'}")
        assertEquals("javascript:window.integration.onChromecastTimeUpdate('1500', '{\"id\":\\'a\\'}');", web.lastUrl)
    }

    @Test
    fun requiredParametersAreAddedAndChecked() {
        // The required parameters are appended after the existing query.
        assertEquals("https://www.norsazo.se/barnkanalen/?b=1&app=android&app_version=1",
                WebUtil.urlWithRequiredQueryParameters("https://www.norsazo.se/barnkanalen/?b=1"))
        // app_version 0 fails the check, while the default URL passes.
        assertFalse(WebUtil.urlContainsRequiredParameters("https://www.norsazo.se/barnkanalen/?app=android&app_version=0"))
        assertTrue(WebUtil.urlContainsRequiredParameters(WebUtil.defaultUrl()))

        assertTrue(WebUtil.isDevelopmentServerUrl("http://127.0.0.1:9010/kids"))
        assertTrue(WebUtil.isDevelopmentServerUrl("https://127.0.0.1:7070/"))
        assertFalse(WebUtil.isDevelopmentServerUrl("http://127.0.0.1:8080/"))
        assertFalse(WebUtil.isDevelopmentServerUrl("http://localhost:9010/"))
    }

    @Test
    fun interceptorConsumesOnlyTheAppProtocols() {
        val interceptor = app.webView.javascriptInterceptor
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()

        // A barnplay: command and a URL-encoded svtplay: command are consumed. The bare scheme
        // with nothing after it, an ordinary https address and mailto: are not.
        assertTrue(interceptor.shouldInterceptMessage("barnplay:application-start", activity))
        assertTrue(interceptor.shouldInterceptMessage("svtplay%3Achromecast-load", activity))
        assertFalse(interceptor.shouldInterceptMessage("https://www.norsazo.se/barnkanalen/", activity))
        assertFalse(interceptor.shouldInterceptMessage("barnplay:", activity))
        assertFalse(interceptor.shouldInterceptMessage("mailto:someone", activity))
    }
}
