/*
 * Holds one end-screen entry, made of a title ID and a thumbnail URL, and can build it from a JSON
 * object.
 */
package svt.se.barnkanalen.models.NativeVideoPlayer

import org.json.JSONException
import org.json.JSONObject

/**
 * @param titleId     - Ett program/title ID
 * @param thumbnail   - En url till bilden som ska visas
 */
class EndscreenTitle(titleId: String, thumbnail: String) {
    /**
     * The internal setter means only code in the same module can change the value after
     * construction.
     */
    var titleId: String = titleId
        internal set

    var thumbnail: String = thumbnail
        internal set

    override fun toString() : String {
        return "{ titleId: $titleId, thumbnail: $thumbnail}"
    }

    companion object {
        /**
         * This throws JSONException when either key is missing. The playlist parser catches that,
         * so the titles added before the failing entry are kept.
         */
        @Throws(JSONException::class)
        fun fromJSON(endscreenTitleJson: JSONObject): EndscreenTitle {
            val titleId = endscreenTitleJson.getString("titleId")
            val thumbnail =  endscreenTitleJson.getString("thumbnail")

            return EndscreenTitle(titleId, thumbnail)
        }
    }
}
