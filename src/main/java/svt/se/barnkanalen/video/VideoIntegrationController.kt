package svt.se.barnkanalen.video

import android.os.Handler
import android.os.Looper

import org.json.JSONException

import svt.se.barnkanalen.application.ApplicationState
import svt.se.barnkanalen.chromecast.CastController
import svt.se.barnkanalen.models.chromecast.CastPlaylist
import svt.se.barnkanalen.utils.Logger
import svt.se.barnkanalen.utils.logExceptionToSentry

/**
 * Class to handle interaction between the two different video implementations
 *
 * Internal native player
 * External Chromecast
 */
class VideoIntegrationController {

    val castController: CastController?

    constructor(castController: CastController?) {
        this.castController = castController
    }

    fun onNativePlayerLoadPlaylist(videoPlaylistJson: String) {
        ApplicationState.getInstance().changeState(ApplicationState.Type.VIDEO_NATIVE, videoPlaylistJson)
    }

    fun onCloseNativePlayer() {
        // The close state carries no payload, so an empty string is passed.
        ApplicationState.getInstance().changeState(ApplicationState.Type.VIDEO_NATIVE_CLOSE, "")
    }

    fun onChromecastLoadPlaylist(videoPlaylistJson: String): Boolean {
        try {
            val castPlaylist = CastPlaylist.parseJSON(videoPlaylistJson)
            // With no cast controller, the playlist is parsed but nothing loads and false is
            // returned.
            return castController?.loadPlaylistMedia(castPlaylist) ?: false
        } catch (e: JSONException) {
            Logger.error(javaClass.simpleName, "onChromecastLoadPlaylist error: ${e.localizedMessage}", e)
            e.logExceptionToSentry()
            // A malformed playlist ends the cast session instead of leaving it running.
            castController?.forceDisconnect()
        }

        return false
    }

    fun onChromecastQueueNextItem() {
        castController?.loadNextQueueItem()
    }

    fun onChromeCastLoad(videoJson: String) {
        // The video is the playlist's one item. The bridge calls this off the main thread, where the
        // Cast framework may not be used.
        Handler(Looper.getMainLooper()).post { onChromecastLoadPlaylist("{\"items\":[$videoJson]}") }
    }

}
