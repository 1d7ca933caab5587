/*
 * Connects the page and native code in both directions. addJavaScriptInterfaces registers two
 * bridge objects, SVPAndroidBridge for casting and native playback and BarnplayAndroid for app and
 * video lifecycle, and their overrides forward to VideoIntegrationController and the shared
 * ApplicationState. shouldInterceptMessage sorts a URL-encoded message by its scheme: barnplay and
 * svtplay messages are logged and reported as handled, while http, https and any other scheme are
 * not. The application-start callback is what lets JavascriptController begin flushing queued
 * commands to the page.
 */
package svt.se.barnkanalen.javascript

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

import java.net.URLDecoder

import svt.se.barnkanalen.activity.MainActivity
import svt.se.barnkanalen.application.ApplicationState
import svt.se.barnkanalen.chromecast.CastUtil
import svt.se.barnkanalen.utils.Logger
import svt.se.barnkanalen.utils.logExceptionToSentry
import svt.se.barnkanalen.video.VideoIntegrationController

@SuppressLint("AddJavascriptInterface")
class JavascriptInterceptor(
        private val appContext: Context,
        val videoIntegrationController: VideoIntegrationController) {

    /**
     * Only PROTOCOL is compared in this class; toString returns the raw value so that it matches
     * the decoded scheme.
     */
    enum class SVP_EVENTS(private val value: String) {
        PROTOCOL("svtplay"),
        CHROMECAST_LOAD("chromecast-load"),
        CHROMECAST_LOAD_PLAYLIST("chromecast-loadplaylist"),
        CHROMECAST_CONTROLS("chromecast-controls"),
        ENTER_STATE_EPISODE("chromecast-queue-next-item");

        override fun toString(): String {
            return value
        }
    }

    enum class BP_EVENTS(private var value: String) {
        PROTOCOL("barnplay"),
        APPLICATION_START("application-start"),
        ENTER_STATE_EPISODE("enter-state-episode"),
        LEAVE_STATE_EPISODE("leave-state-episode"),
        SCROLL_FROM_TOP("scroll-from-top");

        fun getValue(): String {
            return value
        }

        /**
         * Changes the value for the whole process; changing PROTOCOL changes which scheme
         * shouldInterceptMessage counts as a barnplay event.
         */
        fun setValue(value: String) {
            this.value = value
        }

        override fun toString(): String {
            return value
        }
    }

    @Throws(Exception::class)
    fun shouldInterceptMessage(interceptedMessage: String, mainActivity: MainActivity): Boolean {
        // For example, barnplay%3Aapplication-start decodes to ["barnplay", "application-start"],
        // so the protocol is barnplay and the result is true.
        val commands = decodeMessage(interceptedMessage)
        val protocol: String

        // Needs a scheme and at least one more segment. barnplay: splits to ["barnplay", ""] and
        // the empty tail is dropped, leaving one element, so the result is false. A failed decode
        // gives an empty array, which is also false.
        if (commands.size > 1) {
            protocol = commands[0]
        }
        else {
            Logger.log("Intercept", "Not an event: $interceptedMessage")
            return false
        }

        val action = commands[1]

        when (protocol) {
            "http", "https" -> return false

            BP_EVENTS.PROTOCOL.toString() -> {
                Logger.log("BP_EVENT", "Intercepted $action")
                return true
            }
            SVP_EVENTS.PROTOCOL.toString() -> {
                Logger.log("SVP_EVENT", "Intercepted message $action")
                return true
            }
        }

        return false
    }

    private fun decodeMessage(encodedMessage: String): Array<String> {
        var decodedMessage: Array<String> = emptyArray()
        try {
            // URLDecoder also turns + into a space before the split on colons; only trailing empty
            // segments are dropped, and inner ones stay.
            decodedMessage = URLDecoder.decode(encodedMessage, "UTF-8").split(":").dropLastWhile {
                it == ""
            }.toTypedArray()

        } catch (e : java.lang.Exception) {
            // Decoding errors are reported here rather than thrown, and the empty array signals
            // them to the caller.
            logExceptionToSentry(e)
        }

        return decodedMessage
    }

    fun addJavaScriptInterfaces(webView: WebView, activity: MainActivity) {
        addSVPJavascriptInterface(webView)
        addBPJavascriptInterface(webView)
    }

    private fun addSVPJavascriptInterface(view: WebView) {
        // The page reaches this object as window.SVPAndroidBridge; each override logs and then
        // forwards the call.
        view.addJavascriptInterface(object : SVPJavascriptBridgeInterfaceImpl(appContext) {
            override fun onChromecastLoadPlaylist(videoPlaylistJson: String) {
                Logger.log("SVPJavascriptInterface", "onChromecastLoadPlaylist")
                videoIntegrationController.onChromecastLoadPlaylist(videoPlaylistJson)
                // Runs after the controller call and passes LOADING_PLAYLIST's name as the state
                // data.
                ApplicationState.instance.changeState(ApplicationState.Type.VIDEO_CHROMECAST, CastUtil.ChromecastInternalEvent.LOADING_PLAYLIST.name)
            }

            override fun onChromecastLoad(videoJson: String) {
                Logger.log("SVPJavascriptInterface", "onChromecastLoad")
                videoIntegrationController.onChromeCastLoad(videoJson)
                ApplicationState.instance.changeState(ApplicationState.Type.VIDEO_CHROMECAST, videoJson, true)
            }

            override fun onChromecastQueueNextItem() {
                Logger.log("SVPJavascriptInterface", "onChromecastQueueNextItem")
                videoIntegrationController.onChromecastQueueNextItem()
            }

            // Only logged; no controller call is made for credits or, below, for control
            // visibility.
            override fun onChromecastShowCredits() {
                Logger.log("SVPJavascriptInterface", "onChromecastShowCredits")
            }

            override fun onVideoControlsToggled(visible: Boolean) {
                Logger.log("SVPJavascriptInterface", "onVideoControlsToggled: $visible")
            }

            override fun onNativePlayerLoadPlaylist(videoPlaylistJson: String) {
                Logger.log("SVPJavascriptInterface", "onNativePlayerLoadPlaylist")
                videoIntegrationController.onNativePlayerLoadPlaylist(videoPlaylistJson)
            }

            override fun onCloseNativePlayer() {
                Logger.log("SVPJavascriptInterface", "onCloseNativePlayer")
                videoIntegrationController.onCloseNativePlayer()
            }

        }, "SVPAndroidBridge")

        Logger.log(javaClass.simpleName, "JavaScriptInterface added to webview: SVPAndroidBridge")
    }

    private fun addBPJavascriptInterface(view: WebView) {
        // Page calls such as BarnplayAndroid.applicationStarted() reach these overrides through
        // BPJavascriptBridgeInterfaceImpl.
        view.addJavascriptInterface(object : BPJavascriptBridgeInterfaceImpl() {

            override fun onApplicationStarted() {
                Logger.log("BPJavascriptInterface", "onApplicationStarted")
                ApplicationState.instance.changeState(ApplicationState.Type.MAIN, "")
                // Opens JavascriptController's queue gate; commands queued earlier stay pending
                // until the next command or a flushCommandQueue call.
                JavascriptController.instance.setApplicationStarted(true)
            }

            override fun onVideoPlaying() {
                Logger.log("BPJavascriptInterface", "onVideoPlaying")
                ApplicationState.instance.changeState(ApplicationState.Type.VIDEO_LOADING, "")
            }

            override fun onVideoClose() {
                Logger.log("BPJavascriptInterface", "onVideoClose")
                ApplicationState.instance.changeState(ApplicationState.Type.MAIN, "")
            }
        }, "BarnplayAndroid")

        Logger.log(javaClass.simpleName, "JavaScriptInterface added to webview: BarnplayAndroid")
    }

}
