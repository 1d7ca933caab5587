package svt.se.barnkanalen.utils

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

object JsonUtil {

    /**
     * Convert JSON string to Map
     * @param t JSON string
     * @return Map<String, String>
     */
    @Throws(JSONException::class)
    fun jsonToMap(t: String): HashMap<String, String> {
        // An empty object gives an empty map; invalid JSON throws JSONException to the caller.
        val map = HashMap<String, String>()
        val jsonObject = JSONObject(t)
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject.getString(key)
            map[key] = value
        }

        return map
    }
}
