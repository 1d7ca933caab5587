/*
 * Exposes these methods to a WebView's JavaScript, and each one forwards its payload to a handler
 * inherited from SVPJavascriptBridgeInterface. The playlist, queue-next and credits calls are
 * posted to the main looper. The single-video, native-playlist and close calls run directly on
 * whatever thread invoked them.
 */
package svt.se.barnkanalen.javascript

import android.content.Context
import android.os.Handler
import android.webkit.JavascriptInterface

open class SVPJavascriptBridgeInterfaceImpl(appContext: Context) : SVPJavascriptBridgeInterface() {

    /**
     * This handler is bound to the main looper, so the lambdas posted to it run on the UI thread
     * rather than on the WebView's bridge thread.
     */
    private val mainAppHandler = Handler(appContext.mainLooper)

    @JavascriptInterface
    fun loadChromecastVideo(videoDataJson: String) =
        onChromecastLoad(videoDataJson)

    @JavascriptInterface
    fun loadChromecastPlaylist(videoPlaylistJson: String) {
        mainAppHandler.post { onChromecastLoadPlaylist(videoPlaylistJson) }
    }

    @JavascriptInterface
    fun queueNextChromecastItem(customData: String) {
        mainAppHandler.post { onChromecastQueueNextItem() }
    }

    @JavascriptInterface
    fun showChromecastPreloadCredits(customData: String) {
        mainAppHandler.post { onChromecastShowCredits() }
    }

    @JavascriptInterface
    fun loadNativePlayerPlaylist(videoPlaylistJson: String) =
        onNativePlayerLoadPlaylist(videoPlaylistJson)

    @JavascriptInterface
    fun closeNativePlayer() = onCloseNativePlayer()

    // No-op
    @JavascriptInterface
    fun toggleControls(show : Boolean) {}
}
