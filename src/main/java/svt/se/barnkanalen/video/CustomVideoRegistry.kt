/*
 * Wraps the default video registry, with its base URL taken from the videoapi.base system property
 * or a fallback, and turns a looked-up video that has no video references into a lookup error
 * instead of a result.
 */
package svt.se.barnkanalen.video

import android.content.Context

import se.norsazo.player.model.Video
import se.norsazo.player.registry.DefaultVideoRegistry
import se.norsazo.player.registry.VideoRegistry

class CustomVideoRegistry(private val context: Context) : DefaultVideoRegistry(System.getProperty("videoapi.base", "https://api.norsazo.se/video/"), context) {

    override fun lookup(assetId: String?, result: VideoRegistry.Result) {
        // A null asset id returns without calling either callback, so the caller never hears back.
        if (assetId != null) {
            super.lookup(assetId, object : VideoRegistry.Result {
                override fun onError(videoLookupException: VideoRegistry.VideoLookupException) {
                    result.onError(videoLookupException)
                }

                override fun onResult(video: Video) {
                    if (video.videoReferences.isNotEmpty()) {
                        result.onResult(video)
                    } else {
                        result.onError(VideoRegistry.VideoLookupException(video))
                    }
                }
            })
        }
    }
}
