/*
 * Default callbacks for the casting and native-player bridge; each one only logs "Unimplemented
 * method", tagged by method. The anonymous subclass in JavascriptInterceptor overrides all seven
 * and forwards most of them to VideoIntegrationController.
 */
package svt.se.barnkanalen.javascript

import svt.se.barnkanalen.utils.Logger

open class SVPJavascriptBridgeInterface {

    open fun onChromecastLoadPlaylist(videoPlaylistJson: String) {
        Logger.log("onChromecastLoadPlaylist", "Unimplemented method")
    }

    open fun onChromecastLoad(videoJson: String) {
        Logger.log("onChromecastLoad", "Unimplemented method")

    }

    open fun onChromecastQueueNextItem() {
        Logger.log("onChromecastQueueNextItem", "Unimplemented method")

    }

    open fun onChromecastShowCredits() {
        Logger.log("onChromecastShowCredits", "Unimplemented method")

    }

    /**
     * The visible flag is ignored here; the override only logs it.
     */
    open fun onVideoControlsToggled(visible: Boolean) {
        Logger.log("onVideoControlsToggled", "Unimplemented method")

    }

    open fun onNativePlayerLoadPlaylist(videoPlaylistJson: String) {
        Logger.log("onNativePlayerLoadPlayList", "Unimplemented method")

    }

    open fun onCloseNativePlayer() {
        Logger.log("onCloseNativePlayer", "Unimplemented method")

    }
}
