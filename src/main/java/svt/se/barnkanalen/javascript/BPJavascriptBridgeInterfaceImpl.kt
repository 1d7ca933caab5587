/*
 * Exposes three methods the page can call through @JavascriptInterface; each just calls the base
 * class's matching on* callback with no arguments.
 */
package svt.se.barnkanalen.javascript

import android.webkit.JavascriptInterface

open class BPJavascriptBridgeInterfaceImpl : BPJavascriptBridgeInterface() {

    @JavascriptInterface
    fun applicationStarted() {
        onApplicationStarted()
    }

    @JavascriptInterface
    fun playingVideo(titleSlug: String) {
        onVideoPlaying()
    }

    @JavascriptInterface
    fun closedVideo() {
        onVideoClose()
    }
}
