/*
 * Describes a native-side error as a type string plus a JSON custom-data string that holds its
 * message.
 */
package svt.se.barnkanalen.utils

import org.json.JSONException
import org.json.JSONObject

class NativeError(private val errorType: Type, private val message: String) {
    enum class Type {
        SSL_CERTIFICATE_INVALID { override val value: String get() = "sslCertInvalid" };

        /**
         * Constants that do not override this report "unknown"; SSL_CERTIFICATE_INVALID overrides
         * it.
         */
        open val value: String get() = "unknown"
    }

    // Custom data is encoded as a json object string with a nested message
    fun getCustomDataString(): String {
        val customData = JSONObject()
        try {
            customData.put("message", message)
        } catch (e: JSONException) {
            logExceptionToSentry(e)
            Logger.error("NativeError", "Could not create customDataString cause " + e.localizedMessage, e)
        }

        return customData.toString()
    }

    fun getTypeString(): String = errorType.value
}
