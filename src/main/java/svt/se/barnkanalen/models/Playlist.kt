/*
 * Serves as the base playlist model: an ordered list of PlaylistItem entries, a string-to-string
 * custom-data map and a repeat mode. Static helpers fill these from a JSON object, and
 * parseCustomData also copies the senderUserId entry into its own property.
 */
package svt.se.barnkanalen.models

import org.json.JSONException
import org.json.JSONObject

open class Playlist {

    // 1 = repeat all, 0 = off
    var repeatMode = 1
    var senderUserId : String? = null
        protected set

    protected var customData : HashMap<String, String> = HashMap()

    protected var playList : ArrayList<PlaylistItem> = ArrayList()

    /**
     * This returns the backing list itself typed as read-only, so items added later show up
     * through it.
     */
    val playlistRequestItems: List<PlaylistItem>
        get() = playList

    /**
     * Each read builds a new JSONObject from the map, so changes made to the result don't reach
     * customData.
     */
    val customDataJSON: JSONObject
        get() = JSONObject(customData as Map<*, *>)

    fun addPlaylistItem(videoModel: PlaylistItem) {
        playList.add(videoModel)
    }

    fun getCustomDataMap(): Map<String, String> = customData

    fun putCustomData(key: String, value: String) {
        customData.put(key, value)
    }

    override fun toString(): String {
        var result =  "{ playlist:"
        result += ", customData: " + customData.toString()
        result += ", repeatMode: " + repeatMode.toString()
        result += ", items: " + playList.toString() + "}"
        return result
    }

    companion object {

        fun parseCustomData(castPlaylist: Playlist, playlistJSON: JSONObject) {
            if (playlistJSON.has("customData")) {
                val jsonCustomData = playlistJSON.getJSONObject("customData")
                // A key that repeats across calls overwrites the earlier value. senderUserId is
                // stored both in the map and in its own property.
                for (key in jsonCustomData.keys()) {
                    val value: String = jsonCustomData.getString(key)

                    castPlaylist.putCustomData(key, value)

                    if (key == "senderUserId")
                        castPlaylist.senderUserId = value
                }
            }
        }

        fun parsePlaylistItems(playlist: Playlist, playlistJson: JSONObject) {
            val jsonItems = playlistJson.getJSONArray("items")

            val itemCount = jsonItems.length()

            // An empty array is rejected, so a parsed playlist always has at least one item for
            // the modulo in getNextVideo.
            if (itemCount == 0) {
                throw JSONException("no items in playlist")
            }

            for (i in 0 until itemCount) {
                val itemJson = jsonItems.getJSONObject(i)
                playlist.addPlaylistItem(PlaylistItem.fromJSON(itemJson))
            }
        }

        fun mapRepeatModeStringToRepeatMode(repeatModeString: String): Int {
            // Any string other than "off" maps to 1, which is repeat all; "one" and unknown values
            // are included in that.
            return when (repeatModeString) {
                "off" -> 0
                "all" -> 1
                else -> 1
            }
        }
    }
}
