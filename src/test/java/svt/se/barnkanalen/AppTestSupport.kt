package svt.se.barnkanalen

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import svt.se.barnkanalen.activity.MainActivity
import svt.se.barnkanalen.application.ApplicationState
import svt.se.barnkanalen.application.BarnplayApplication
import svt.se.barnkanalen.javascript.BPJavascriptBridgeInterfaceImpl
import svt.se.barnkanalen.javascript.JavascriptController
import svt.se.barnkanalen.javascript.SVPJavascriptBridgeInterfaceImpl
import svt.se.barnkanalen.network.NetworkManager
import videoapi.VideoApiServer
import java.time.Duration

/**
 * The app's process-wide singletons outlive a test in Robolectric's class loader, while the next test gets a new
 * application: call this after each test, so that the next one starts from IDLE with fresh singletons.
 */
fun resetAppSingletons() {
    // androidx's media router and the cast framework keep the routers of the previous test, which Robolectric has reset.
    androidx.mediarouter.media.MediaRouter::class.java.getDeclaredField("sGlobal").apply { isAccessible = true }.set(null, null)
    CastContext::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    MediaRouteButton::class.java.getDeclaredField("sConnectivityReceiver").apply { isAccessible = true }.set(null, null)
    LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    NetworkManager.instance = NetworkManager.getInstance().javaClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    JavascriptController.instance = JavascriptController()
    val state = ApplicationState.instance
    val listeners = ApplicationState::class.java.getDeclaredField("listeners").apply { isAccessible = true }
    (listeners.get(state) as MutableList<*>).clear()
    state.changeState(ApplicationState.Type.IDLE, "")
}

val app: BarnplayApplication get() = RuntimeEnvironment.getApplication() as BarnplayApplication

val connectivity get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))

fun launchMain(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val MainActivity.page: WebView get() = webViewContainer.getChildAt(0) as WebView

val WebView.lastUrl: String? get() = shadowOf(this).lastLoadedUrl

val defaultAddress get() = "https://www.norsazo.se/barnkanalen/?app=android&app_version=${BuildConfig.VERSION_CODE}"

/** The page calls a bridge on the WebView's own thread; what the app posts back runs when the main looper idles. */
fun fromPage(block: () -> Unit) {
    val thread = Thread(block)
    thread.start()
    thread.join()
    idleMain()
}

fun WebView.barnplayBridge() = shadowOf(this).getJavascriptInterface("BarnplayAndroid") as BPJavascriptBridgeInterfaceImpl

fun WebView.svpBridge() = shadowOf(this).getJavascriptInterface("SVPAndroidBridge") as SVPJavascriptBridgeInterfaceImpl

fun idleMain(millis: Long = 0) {
    if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)) else shadowOf(Looper.getMainLooper()).idle()
}

/** Starts the stand-in video API and points the app's video lookup at it; stop it with [stopVideoApi]. */
fun startVideoApi(port: Int = 0): VideoApiServer =
        VideoApiServer.start(port).also { System.setProperty("videoapi.base", it.baseUrl + "/video/") }

fun VideoApiServer.stopVideoApi() {
    stop()
    System.clearProperty("videoapi.base")
}
