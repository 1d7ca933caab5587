/*
 * Supplies the Cast SDK's configuration: the production receiver application, an image picker, the
 * expanded controls activity and, except on Huawei devices, a media notification. The SDK calls
 * getCastOptions when the shared CastContext is first created.
 */
package svt.se.barnkanalen.chromecast

import android.content.Context
import android.os.Build

import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.ImagePicker
import com.google.android.gms.cast.framework.media.MediaIntentReceiver
import com.google.android.gms.cast.framework.media.NotificationOptions
import com.google.android.gms.common.images.WebImage

import svt.se.barnkanalen.R
import svt.se.barnkanalen.activity.CastExpandedControlsActivity

class CastOptionsProvider : OptionsProvider {

    private fun getNotificationOptions(): NotificationOptions {
        val notificationActions = ArrayList<String>()
        notificationActions.add(MediaIntentReceiver.ACTION_REWIND)
        notificationActions.add(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK)
        notificationActions.add(MediaIntentReceiver.ACTION_FORWARD)
        notificationActions.add(MediaIntentReceiver.ACTION_STOP_CASTING)

        return NotificationOptions.Builder()
            .setActions(notificationActions, intArrayOf(1, 3))
            .setSkipStepMs(30000)
            .setTargetActivityClassName(CastExpandedControlsActivity::class.java.name)
            .setSmallIconDrawableResId(R.mipmap.ic_launcher)
            .build()
    }

    /**
     * The notification, when set, opens CastExpandedControlsActivity on tap, the same activity
     * used as the expanded controller.
     */
    override fun getCastOptions(appContext: Context): CastOptions {
        val builder = CastMediaOptions.Builder()
            .setImagePicker(ImagePickerImpl())
            .setExpandedControllerActivityClassName(CastExpandedControlsActivity::class.java.name)

        // NotificationOptions are not set on Huawei devices
        if (Build.MANUFACTURER != "HUAWEI") {
            builder.setNotificationOptions(getNotificationOptions())
        }

        return CastOptions.Builder()
            .setReceiverApplicationId(CastUtil.ReceiverId.PROD)
            .setCastMediaOptions(builder.build())
            .build()
    }

    /**
     * null means no session providers besides the Cast one.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? =
        null

    /**
     * Returns null without images; a single image is used for every type, otherwise type 0 gets
     * the first image and any other type the second.
     */
    private class ImagePickerImpl : ImagePicker() {

        override fun onPickImage(
            mediaMetadata: MediaMetadata?,
            type: Int
        ): WebImage? {
            if (mediaMetadata == null || !mediaMetadata.hasImages()) {
                return null
            }
            val images = mediaMetadata.images
            return when {
                images.size == 1 -> images.first()
                type == 0 -> images.first()
                else -> images[1]
            }
        }
    }
}
