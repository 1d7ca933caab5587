/*
 * Rewrites URLs so they carry the app's own app and app_version query parameters, checks that a
 * URL already carries both with matching values, and recognises development-server addresses by
 * host and port.
 */
package svt.se.barnkanalen.utils

import android.net.Uri

object WebUtil {

    fun defaultUrl() = urlWithRequiredQueryParameters("https://www.norsazo.se/barnkanalen/")

    fun urlWithRequiredQueryParameters(url: String): String {

        val parsedUrl = Uri.parse(url)

        // Every other parameter keeps its order and repeated values, and the two required ones are
        // always appended last.
        val urlBuilder = parsedUrl.buildUpon().clearQuery().apply {
            // Another app or app_version value is replaced by the app's own.
            parsedUrl.queryParameterNames.filter { it != "app" && it != "app_version" }.forEach { name ->
                parsedUrl.getQueryParameters(name).forEach { appendQueryParameter(name, it) }
            }
            appendQueryParameter("app", Constants.App.APP_PARAM)
            appendQueryParameter("app_version", Constants.App.APP_VERSION)
        }
        return urlBuilder.build().toString()
    }

    fun urlContainsRequiredParameters(url: String): Boolean {
        try {
            val parsedUrl = Uri.parse(url)

            val app = parsedUrl.getQueryParameter("app") ?: ""
            val appVersion = parsedUrl.getQueryParameter("app_version") ?: ""

            // A missing parameter becomes an empty string, so it fails the comparison; any parse
            // exception is logged and returns false.
            return app == Constants.App.APP_PARAM && appVersion == Constants.App.APP_VERSION
        } catch (exception: Exception) {
            exception.logExceptionToSentry()
            Logger.error("urlContainsRequiredParameters", "Could not parse URL: $url", exception)
            return false
        }
    }

    fun isDevelopmentServerUrl(url: String): Boolean {
        return url.matches(Regex("""https?://((\d{1,3}.){3}(\d{1,3}):(9010|7070)).*"""))
    }
}
