/*
 * Downloads an image off the main thread and shows it in the given ImageView, falling back to a
 * solid color when nothing is decoded. AsyncTask runs doInBackground on a worker thread and passes
 * its result to onPostExecute on the UI thread.
 */
package svt.se.barnkanalen.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Build
import android.widget.ImageView

import java.net.URL

import svt.se.barnkanalen.R

class FetchItemThumbnailTask
/**
 * Fetches a thumbnail from the provided url
 */
(val context: Context, internal var bmImage: ImageView) : AsyncTask<String, Void, Bitmap>() {

    override fun doInBackground(vararg urls: String): Bitmap? {
        // Below Lollipop nothing is fetched, and the placeholder is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var thumbnail: Bitmap? = null
            try {
                // Only the first URL is used; calling execute with none throws here, is caught
                // below and gives null.
                val sourceURL = urls[0]
                val ins = URL(sourceURL).openStream()
                // decodeStream gives null for data it cannot decode, which also leads to the
                // placeholder. The stream is closed either way.
                thumbnail = ins.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Logger.error(javaClass.simpleName, "Failed to retrieve image", e)
            } catch (e: OutOfMemoryError) {
                Logger.error(javaClass.simpleName, "Failed to retrieve image: " + e.message, null)
            }

            return thumbnail
        } else {
            return null
        }
    }

    override fun onPostExecute(result: Bitmap?) {
        if (result != null) {
            bmImage.setImageBitmap(result)
        } else {
            bmImage.setImageResource(R.color.purpleRegular)
        }
    }
}
