/*
 * Finds the stream URL for a video reference. When the reference has a resolve URL, a blocking GET
 * fetches a JSON body, and the body's location field replaces the reference's plain url. If there
 * is no resolve URL, the call throws, or the location is missing, the result is the reference's
 * own url.
 */
package se.norsazo.player.exoplayer

import android.util.Log

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import se.norsazo.player.model.VideoReference

class VideoStreamUrlFinder(private val httpClient: OkHttpClient) {
    companion object {
        /**
         * The limits keep the blocking call short: 2 seconds to connect and 5 seconds for the
         * whole call.
         */
        fun defaultHttpClient() = OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .callTimeout(5, TimeUnit.SECONDS)
            .build()
    }

    fun getVideoStreamUrlFrom(videoReference: VideoReference): String {
        val resolveUrl = videoReference.resolve
        return if (resolveUrl != null) {
            try {
                val request = Request.Builder().url(resolveUrl).get().build()
                val response = httpClient.newCall(request).execute()
                // A missing body is parsed as an empty string, and any network or parse exception
                // falls through to the catch below.
                val gsonResponse = Gson().fromJson(response.body?.string() ?: "", CdnSwitchResponse::class.java)
                gsonResponse.location ?: videoReference.url
            }  catch (e: Exception) {
                Log.w("VideoStreamUrlFinder", "Call to video reference resolve url failed")
                videoReference.url
            }
        } else {
            videoReference.url
        }
    }

    data class CdnSwitchResponse(
        val location: String?
    )
}
