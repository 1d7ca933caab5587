/*
 * Builds a cast playlist from a JSON request string, reusing the inherited parsers for items and
 * custom data and then adding a fixed client entry.
 */
package svt.se.barnkanalen.models.chromecast

import org.json.JSONException
import org.json.JSONObject

import svt.se.barnkanalen.chromecast.CastUtil
import svt.se.barnkanalen.models.Playlist

class CastPlaylist : Playlist() {
    var isAutoplay = true

    companion object {
        @Throws(JSONException::class)
        fun parseJSON(castPlaylistRequestJsonString: String): CastPlaylist {
            val playlist: CastPlaylist = CastPlaylist()
            val jsonObject = JSONObject(castPlaylistRequestJsonString)
            parsePlaylistItems(playlist, jsonObject)
            // Absent keys keep the defaults, so autoplay stays true and repeat mode keeps its
            // inherited value; a present autoplay value that getBoolean cannot read as a boolean
            // makes it throw.
            if (jsonObject.has("autoplay")) {
                playlist.isAutoplay = jsonObject.getBoolean("autoplay")
            }
            if (jsonObject.has("repeatMode")) {
                val repeatModeString = jsonObject.getString("repeatMode")
                playlist.repeatMode =
                    mapRepeatModeStringToRepeatMode(repeatModeString)
            }
            parseCustomData(playlist, jsonObject)
            // This is put after parseCustomData, so it is the last value written for the client
            // key.
            playlist.putCustomData("client", CastUtil.Comscore.Client)
            return playlist
        }
    }
}
