/*
 * Models one video entry: a required video ID, an optional start position, preload time and
 * poster, and its own custom-data map, all filled from a JSON object by fromJSON.
 */
package svt.se.barnkanalen.models

import org.json.JSONException
import org.json.JSONObject

class PlaylistItem {
    var videoId : String? = null
    var startPosition : Int = 0
    var preloadTime : Int = 0
    var poster: String? = null

    protected var customData : HashMap<String, String> = HashMap()

    /**
     * Each read builds a new JSONObject from the map, so edits to the result don't change the
     * item.
     */
    val customDataJSON: JSONObject
        get() = JSONObject(customData as Map<*, *>)

    fun putCustomData(key: String, value: String) {
        customData.put(key, value)
    }

    override fun toString(): String {
        var result =  "{ videoId: " + videoId
        result+= ", poster: " + poster
        result+= ", startPosition: " + startPosition.toString()
        result+= ", preloadTime: " + preloadTime.toString() + "}"

        return result
    }


    companion object {

        @Throws(JSONException::class)
        fun fromJSON(videoJson: JSONObject): PlaylistItem {
            val item = PlaylistItem()
            // videoId is the only required key. Its absence throws JSONException, which
            // parsePlaylistItems doesn't catch, so the whole playlist parse fails.
            item.videoId = videoJson.getString("videoId")

            // Absent numeric fields stay at 0. A present value that can't be read as an int makes
            // getInt throw.
            if (videoJson.has("startPosition")) {
                item.startPosition = videoJson.getInt("startPosition")
            }

            if (videoJson.has("preloadTime")) {
                item.preloadTime = videoJson.getInt("preloadTime")
            }

            if (videoJson.has("poster")) {
                item.poster = videoJson.getString("poster")
            }

            if (videoJson.has("customData")) {
                parseCustomData(item, videoJson)
            }

            return item
        }

        /**
         * Unlike Playlist.parseCustomData, this version treats senderUserId as an ordinary key.
         */
        protected fun parseCustomData(playlistItem: PlaylistItem, playlistItemJSON: JSONObject) {
            if (playlistItemJSON.has("customData")) {
                val jsonCustomData = playlistItemJSON.getJSONObject("customData")
                for (key in jsonCustomData.keys()) {
                    val value: String = jsonCustomData.getString(key)

                    playlistItem.putCustomData(key, value)
                }
            }
        }
    }
}
