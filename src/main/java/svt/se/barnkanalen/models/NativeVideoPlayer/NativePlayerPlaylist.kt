/*
 * Extends the base playlist with state for the native player: a cursor into the items, an autoplay
 * flag, a bandwidth cap, a skip-episode flag and end-screen titles. parseJSON reads the items
 * first, then custom data, end-screen titles and repeat mode. Only after that does it derive the
 * three flags from the custom-data map, so that order is required. getNextVideo moves the cursor
 * forward and wraps to the start, and hasMoreVideos checks it against the list size and the repeat
 * mode.
 */
package svt.se.barnkanalen.models.NativeVideoPlayer

import org.json.JSONException
import org.json.JSONObject

import se.norsazo.player.PlaybackParameters

import svt.se.barnkanalen.models.Playlist
import svt.se.barnkanalen.models.PlaylistItem
import svt.se.barnkanalen.utils.Logger
import svt.se.barnkanalen.utils.logExceptionToSentry

class NativePlayerPlaylist : Playlist() {
    private var autoPlay = true
    private var maxBandwidth: Int = PlaybackParameters.DEFAULT_MAX_BITRATE
    private val endscreenTitles = ArrayList<EndscreenTitle>()
    /**
     * A value of -1 means nothing has been played yet, so getCurrentVideo returns null and the
     * first getNextVideo(true) moves the cursor to 0.
     */
    private var currentVideoIdx = -1
    private var isSkipEpisodeEnabled = false

    fun getEndscreenTitles() = endscreenTitles
    fun getMaxBandwidth() = maxBandwidth
    fun isSkipEpisodeEnabled() = isSkipEpisodeEnabled

    fun getCurrentVideo(): PlaylistItem? {
        if (currentVideoIdx in 0 until playList.size) {
            return playList[currentVideoIdx]
        }

        return null
    }

    /**
     * Set the autoplay property of the playlist.
     * If not specified assume it's true.
     */
    fun setAutoPlay() {
        // Kotlin's toBoolean gives true only for "true" in any case, so "yes" or "1" turn autoplay
        // off. Only a missing key yields true.
        autoPlay = getCustomDataMap()["autoplay"]?.toBoolean() ?: true
    }

    fun setMaxBandwith() {
        // A non-numeric value makes toInt throw NumberFormatException, which escapes parseJSON. A
        // missing key restores the default bitrate.
        maxBandwidth = getCustomDataMap()["maxBandwidth"]?.toInt() ?: PlaybackParameters.DEFAULT_MAX_BITRATE
    }

    fun setSkipEpisodeEnabled() {
        isSkipEpisodeEnabled = getCustomDataMap()["skipEpisodeEnabled"]?.toBoolean() ?: false
    }

    private fun addEndscreenTitles(titleId: EndscreenTitle) {
        endscreenTitles.add(titleId)
    }

    fun autoPlay() = autoPlay

    /**
     * With repeat on, this is always true. Otherwise it depends on the cursor: with 3 items it
     * gives true at cursor 1 and false at cursor 2.
     */
    fun hasMoreVideos() = repeatMode != 0 || currentVideoIdx + 1 < playList.size

    fun getNextVideo(advance: Boolean): PlaylistItem {
        // The index wraps modulo the size: with 3 items, cursor 2 gives 0 and cursor -1 also gives
        // 0. An empty list makes the modulo throw ArithmeticException.
        val nextVideoIdx = (currentVideoIdx + 1) % playList.size

        // Passing false only peeks at the next item and leaves the cursor where it is.
        if (advance) {
            currentVideoIdx = nextVideoIdx
        }

        return playList[nextVideoIdx]
    }

    override fun toString(): String {
        var result = super.toString()

        result += ", { endscreenTitles: "
        result += endscreenTitles.toString()
        result += " }"

        return result
    }

    fun fromVideoId(videoId: String) {
        val playlistItem = PlaylistItem()
        playlistItem.videoId = videoId
        addPlaylistItem(playlistItem)
        // These two lines turn the result into a single-item playlist that neither autoplays nor
        // repeats, overriding both defaults.
        autoPlay = false
        repeatMode = 0
    }


    companion object {

        /**
         * Parses the playlist json and returns a playlist object.
         *
         * @param playlistJsonString - The playlist json in string format
         */
        fun parseJSON(playlistJsonString: String): NativePlayerPlaylist {
            val playlist = NativePlayerPlaylist()
            val playlistJSON = JSONObject(playlistJsonString)

            parsePlaylistItems(playlist, playlistJSON)
            parseCustomData(playlist, playlistJSON)
            parseEndscreenTitles(playlist, playlistJSON)

            // Without this key, repeatMode keeps the base class default of 1.
            if (playlistJSON.has("repeatMode")) {
                val repeatModeFromWebPlayer = playlistJSON.getString("repeatMode")
                playlist.repeatMode = mapRepeatModeStringToRepeatMode(repeatModeFromWebPlayer)
            }

            playlist.setAutoPlay()
            playlist.setMaxBandwith()
            playlist.setSkipEpisodeEnabled()

            return playlist
        }

        private fun parseEndscreenTitles(playlist: NativePlayerPlaylist, playlistJSON: JSONObject) {
            val TAG = EndscreenTitle::class.java.simpleName

            // A missing or malformed endscreenTitles array is logged and swallowed, so parseJSON
            // still returns a playlist, just with fewer or no titles.
            try {
                val titlesJSONArray = playlistJSON.getJSONArray("endscreenTitles")
                val itemsCount = titlesJSONArray.length()

                for (i in 0 until itemsCount) {
                    val titleJSON = titlesJSONArray.getJSONObject(i)
                    playlist.addEndscreenTitles(EndscreenTitle.fromJSON(titleJSON))
                }
            } catch (ex: JSONException) {
                ex.logExceptionToSentry()
                Logger.error(TAG, "Error parsing end screen titles", ex)
            }
        }
    }
}
