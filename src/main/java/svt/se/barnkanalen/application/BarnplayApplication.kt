/*
 * Application subclass that, when the process starts, checks for Google Play Services, creates the
 * Chromecast controller if it can, and wires the video, JavaScript and WebView controllers
 * together. The order in onCreate matters. The compatibility flag must be set before
 * setupCastContext, which either skips casting or turns it off on failure. The cast controller,
 * which may be null, must exist before VideoIntegrationController is built from it. The WebView
 * controller and network receiver are lateinit, so reading them before onCreate throws
 * UninitializedPropertyAccessException.
 */
package svt.se.barnkanalen.application

import android.app.Application

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import svt.se.barnkanalen.EnvironmentConstants
import svt.se.barnkanalen.chromecast.CastController
import svt.se.barnkanalen.javascript.JavascriptInterceptor
import svt.se.barnkanalen.network.NetworkReceiver
import svt.se.barnkanalen.utils.Logger
import svt.se.barnkanalen.video.VideoIntegrationController
import svt.se.barnkanalen.webview.WebViewController

class BarnplayApplication : Application() {
    private val TAG = "BarnplayApplication"

    lateinit var webView: WebViewController
    lateinit var networkReceiver: NetworkReceiver
    private var castController: CastController? = null
    private lateinit var javascriptInterceptor: JavascriptInterceptor

    override fun onCreate() {
        super.onCreate()
        initCompatibilityFlags()
        Logger.log(TAG, "Running '" + EnvironmentConstants.environment + "' mode")
        setupCastContext()
        val videoIntegrationController = VideoIntegrationController(castController)
        javascriptInterceptor = JavascriptInterceptor(applicationContext, videoIntegrationController)
        webView = WebViewController(applicationContext, javascriptInterceptor)
        networkReceiver = NetworkReceiver()
    }

    fun getCastController(): CastController? {
        return castController
    }

    /**
     * Starts as true, but onCreate overwrites it. It becomes false when the Play Services check is
     * not SUCCESS or when CastController construction throws.
     */
    var isCompatibleWithCastSDKv3: Boolean = true
        private set

    val isNotCompatibleWithCastSDKv3: Boolean
        get() = !isCompatibleWithCastSDKv3

    private fun initCompatibilityFlags() {
        isCompatibleWithCastSDKv3 = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
        if (!isCompatibleWithCastSDKv3) {
            Logger.info(TAG, "Chromecast SDK v3 is not available since Google Play Services are missing")
        }
    }

    private fun setupCastContext() {
        if (!isCompatibleWithCastSDKv3) {
            return
        }

        try {
            // If this throws, castController stays null, so getCastController returns null and
            // VideoIntegrationController receives null.
            castController = CastController(applicationContext)
        } catch (e: Exception) {
            Logger.error(TAG, "Chromecast initialization error " + e.localizedMessage, e)
            isCompatibleWithCastSDKv3 = false
        }
    }
}
