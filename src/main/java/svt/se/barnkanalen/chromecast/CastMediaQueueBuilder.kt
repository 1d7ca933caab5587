/*
 * Converts a CastPlaylist into the array of MediaQueueItem that CastController hands to queueLoad.
 * Each playlist entry becomes a buffered video/mp4 item that autoplays with its own start and
 * preload times, and null entries are dropped, so the array can be shorter than the playlist or
 * empty.
 */
package svt.se.barnkanalen.chromecast

import android.net.Uri

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.common.images.WebImage

import org.json.JSONObject

import svt.se.barnkanalen.models.PlaylistItem
import svt.se.barnkanalen.models.chromecast.CastPlaylist

object CastMediaQueueBuilder {

    fun buildMediaQueueItems(
        castPlaylist: CastPlaylist
    ): Array<MediaQueueItem> {
        val queueItems = mutableListOf<MediaQueueItem>()

        for (playlistItem in castPlaylist.playlistRequestItems) {
            buildMediaInfo(playlistItem, castPlaylist.customDataJSON)?.let {
                val builder = MediaQueueItem.Builder(it)
                builder.setAutoplay(true)
                builder.setStartTime(playlistItem.startPosition)
                builder.setPreloadTime(playlistItem.preloadTime)
                queueItems.add(builder.build())
            }
        }

        return queueItems.toTypedArray()
    }

    private fun buildMediaInfo(
        item: PlaylistItem?,
        customData: JSONObject?
    ): MediaInfo? {
        if (item == null) {
            return null
        }

        val mediaMetaData = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
        // The same poster is added twice, so the image picker returns it whether it chooses the
        // first or the second image.
        mediaMetaData.addImage(WebImage(Uri.parse(item.poster)))
        mediaMetaData.addImage(WebImage(Uri.parse(item.poster)))
        mediaMetaData.putString("videoId", item.videoId)

        // The playlist's custom data goes with every item; the item's own keys win.
        val itemCustomData = item.customDataJSON
        // Example: with playlist data {a:1, b:2} and item data {b:3}, the item ends with {b:3,
        // a:1}.
        customData?.keys()?.forEach { if (!itemCustomData.has(it)) itemCustomData.put(it, customData.get(it)) }

        // The videoId also serves as the contentId, which CastController reads back as videoId and
        // preloadVideoId.
        return MediaInfo.Builder(item.videoId)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType("video/mp4")
            .setMetadata(mediaMetaData)
            .setCustomData(itemCustomData)
            .build()
    }
}
