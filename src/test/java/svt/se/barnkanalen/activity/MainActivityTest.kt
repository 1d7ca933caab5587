/*
 * Drives MainActivity under Robolectric through launch with and without network, the page's start
 * call over the JavaScript bridge, the WebViewClient's navigation and parameter rules, action bar
 * search, network loss and recovery, view links, a crashed renderer, SSL errors and a failed
 * main-frame load. Each check reads the shared ApplicationState, the WebView's last loaded URL and
 * the splash views. Bridge calls run on their own thread through fromPage, which then idles the
 * main looper. resetAppSingletons after each test returns the state to IDLE with fresh singletons.
 */
package svt.se.barnkanalen.activity

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.KeyEvent
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import svt.se.barnkanalen.R
import svt.se.barnkanalen.app
import svt.se.barnkanalen.barnplayBridge
import svt.se.barnkanalen.application.ApplicationState
import svt.se.barnkanalen.connectivity
import svt.se.barnkanalen.defaultAddress
import svt.se.barnkanalen.fromPage
import svt.se.barnkanalen.idleMain
import svt.se.barnkanalen.javascript.JavascriptController
import svt.se.barnkanalen.lastUrl
import svt.se.barnkanalen.launchMain
import svt.se.barnkanalen.page
import svt.se.barnkanalen.resetAppSingletons
import svt.se.barnkanalen.utils.Constants
import svt.se.barnkanalen.webview.WebViewController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A getter, so every read sees the state at that moment rather than a value captured at
     * construction.
     */
    private val state get() = ApplicationState.instance.currentState

    @After
    fun tearDown() = resetAppSingletons()

    private fun MainActivity.splashText() = findViewById<TextView>(R.id.splashText)

    /**
     * Launches MainActivity and reports the application start from the page. Tests that use this
     * begin in MAIN with the action bar showing.
     */
    private fun startedMain(): MainActivity {
        val activity = launchMain().get()
        fromPage { activity.page.barnplayBridge().applicationStarted() }
        return activity
    }

    @Test
    fun launchShowsTheSplashAndLoadsTheWebApp() {
        val activity = launchMain().get()

        // Before the page has started, the WebView is at the default address with its required
        // parameters. The state is LOADING, the splash is visible without text, and the action bar
        // is hidden.
        assertEquals(defaultAddress, activity.page.lastUrl)
        assertEquals(ApplicationState.Type.LOADING, state)
        assertEquals(View.VISIBLE, activity.splashScreen!!.requireView().visibility)
        assertEquals(View.GONE, activity.splashText().visibility)
        assertFalse(activity.supportActionBar!!.isShowing)
    }

    @Test
    fun launchWithoutNetworkShowsTheNoNetworkMessage() {
        // Clearing the active network before launch makes the launch end in LOADING_FAILED with
        // the no-network message.
        connectivity.setActiveNetworkInfo(null)
        val activity = launchMain().get()

        assertEquals(ApplicationState.Type.LOADING_FAILED, state)
        assertEquals(View.VISIBLE, activity.splashText().visibility)
        assertEquals(Constants.Strings.NO_NETWORK_MESSAGE, activity.splashText().text.toString())
    }

    @Test
    fun applicationStartedShowsMainAndRunsQueuedCommands() {
        val activity = launchMain().get()
        // Queued before the page has started, so the last URL is still the default address. The
        // applicationStarted call below runs the queued command.
        JavascriptController.getInstance().scrollToTop()
        assertEquals(defaultAddress, activity.page.lastUrl)

        fromPage { activity.page.barnplayBridge().applicationStarted() }

        assertEquals(ApplicationState.Type.MAIN, state)
        assertEquals("javascript:window.integration.scrollToTop();", activity.page.lastUrl)
        assertTrue(activity.supportActionBar!!.isShowing)
        // The splash is checked only after a second of main-looper time has passed since the
        // start.
        idleMain(1000)
        assertEquals(View.GONE, activity.splashScreen!!.requireView().visibility)
    }

    @Test
    fun navigationGuardRefusesForeignHostsAndRestoresParameters() {
        val activity = startedMain()
        val web = activity.page
        val client = shadowOf(web).webViewClient

        // True means the client keeps the WebView from loading the address. This holds for another
        // host, for a host that merely begins with the app's domain, and for the barnplay: and
        // svtplay: schemes. A path on the app's own host loads.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/page"))
        assertTrue(client.shouldOverrideUrlLoading(web, "https://norsazo.se.elsewhere.example/page"))
        assertTrue(client.shouldOverrideUrlLoading(web, "barnplay:enter-state-episode"))
        assertTrue(client.shouldOverrideUrlLoading(web, "svtplay:chromecast-load"))
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.norsazo.se/barnkanalen/program/pippi"))

        // A page start without the required parameters makes the client load the same address with
        // app and app_version appended, where app_version is 1 in this build. The state stays
        // MAIN.
        client.onPageStarted(web, "https://www.norsazo.se/barnkanalen/program", null)
        assertEquals("https://www.norsazo.se/barnkanalen/program?app=android&app_version=1", web.lastUrl)
        assertEquals(ApplicationState.Type.MAIN, state)
        // Another app_version is replaced, so the repaired address passes at once.
        client.onPageStarted(web, "https://www.norsazo.se/barnkanalen/program?app_version=0", null)
        // An existing app_version of another value is replaced rather than duplicated.
        assertEquals("https://www.norsazo.se/barnkanalen/program?app=android&app_version=1", web.lastUrl)

        shadowOf(web).setCanGoBack(true)
        // When the WebView can go back, the back key is consumed and turned into one goBack call.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(web).goBackInvocations)

        // A page starting on a host whose name only ends in the app's domain moves the state to
        // LOADING_FAILED.
        client.onPageStarted(web, "https://notnorsazo.se/?app=android&app_version=1", null)
        assertEquals(ApplicationState.Type.LOADING_FAILED, state)
    }

    @Test
    fun searchFromTheActionBar() {
        val activity = startedMain()
        val sent = mutableListOf<String>()
        // The controller's WebView is replaced with one that records every loadUrl call instead of
        // loading it. This captures the commands the search sends, in order.
        JavascriptController.getInstance().setWebView(object : android.webkit.WebView(activity) {
            override fun loadUrl(url: String) {
                sent.add(url)
            }
        })
        idleMain()
        val item = activity.mainMenu!!.findItem(R.id.action_search)

        // Expanding the search item moves the state to SEARCH.
        item.expandActionView()
        assertEquals(ApplicationState.Type.SEARCH, state)
        (item.actionView as SearchView).setQuery("Bamse's", true)
        // The quote in the query is escaped with a backslash inside the single-quoted JavaScript
        // argument. Submitting the query also sends a scrollToTop command last.
        assertTrue(sent.contains("javascript:window.integration.searchForTitle('Bamse\\'s');"))
        assertEquals("javascript:window.integration.scrollToTop();", sent.last())

        sent.clear()
        item.collapseActionView()
        // Collapsing the item clears the search results on the page and returns the state to MAIN.
        assertTrue(sent.contains("javascript:window.integration.clearSearchResult();"))
        assertEquals(ApplicationState.Type.MAIN, state)

        item.expandActionView()
        (item.actionView as SearchView).setQuery("bphost:stage", true)
        // A query starting with bphost: is not searched. It loads another host, here one selected
        // by a short name, with the required parameters appended. A page start there sets the
        // state back to LOADING.
        assertEquals("https://stage.app-host.example/kids/?app=android&app_version=1", activity.page.lastUrl)
        val client = shadowOf(activity.page).webViewClient
        client.onPageStarted(activity.page, activity.page.lastUrl!!, null)
        assertEquals(ApplicationState.Type.LOADING, state)

        (item.actionView as SearchView).setQuery("bphost:http://127.0.0.1:9010/barnkanalen/", true)
        // A full address after bphost: is used as given plus the parameters. The navigation guard
        // lets this development server's paths load.
        assertEquals("http://127.0.0.1:9010/barnkanalen/?app=android&app_version=1", activity.page.lastUrl)
        assertFalse(client.shouldOverrideUrlLoading(activity.page, "http://127.0.0.1:9010/barnkanalen/sok"))
    }

    @Test
    fun networkLossShowsTheMessageAndRecoveryReloads() {
        val activity = startedMain()
        // The original network info is kept so that connectivity can be restored later in the
        // test.
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo

        connectivity.setActiveNetworkInfo(null)
        // Only the CONNECTIVITY_ACTION broadcast makes the app notice the change. Setting the
        // network info alone is not enough here.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idleMain()
        assertEquals(ApplicationState.Type.NETWORK_DISCONNECT, state)
        assertEquals(Constants.Strings.NO_NETWORK_MESSAGE, activity.splashText().text.toString())
        assertEquals(View.VISIBLE, activity.splashScreen!!.requireView().visibility)

        connectivity.setActiveNetworkInfo(online)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idleMain()
        // The splash stays until the reloaded page has started.
        assertEquals(ApplicationState.Type.LOADING, state)
        // Recovery reloads the default address, and the splash stays visible until the page
        // reports its start.
        assertEquals(defaultAddress, activity.page.lastUrl)
        assertEquals(View.VISIBLE, activity.splashScreen!!.requireView().visibility)
        fromPage { activity.page.barnplayBridge().applicationStarted() }
        assertEquals(ApplicationState.Type.MAIN, state)
    }

    @Test
    fun viewLinkOpensThatAddressWithTheRequiredParameters() {
        // A VIEW intent puts the app in LOADING_EXTERNALLY and loads the link's address with the
        // required parameters appended.
        val controller = launchMain(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.norsazo.se/barnkanalen/program/bamse")))
        val activity = controller.get()

        assertEquals(ApplicationState.Type.LOADING_EXTERNALLY, state)
        assertEquals("https://www.norsazo.se/barnkanalen/program/bamse?app=android&app_version=1", activity.page.lastUrl)

        // A second link into the running app opens that link too.
        controller.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.norsazo.se/barnkanalen/sok?q=pippi&app=android"))).resume()
        // A parameter already present, app=android, is kept, and only app_version is added.
        assertEquals("https://www.norsazo.se/barnkanalen/sok?q=pippi&app=android&app_version=1", activity.page.lastUrl)

        // Once the page has loaded and started, coming back to the app keeps it.
        shadowOf(activity.page).webViewClient.onPageFinished(activity.page, activity.page.lastUrl!!)
        fromPage { activity.page.barnplayBridge().applicationStarted() }
        // After the page has finished and started, a pause and resume neither reloads the link nor
        // changes the state from MAIN.
        controller.pause().resume()
        assertEquals(ApplicationState.Type.MAIN, state)
        assertEquals("https://www.norsazo.se/barnkanalen/sok?q=pippi&app=android&app_version=1", activity.page.lastUrl)
    }

    @Test
    fun renderProcessGoneCreatesANewWebViewAndOffersRetry() {
        val activity = startedMain()
        val crashed = activity.page

        // Returning true reports the crash as handled. The detail says the renderer crashed.
        assertTrue(shadowOf(crashed).webViewClient.onRenderProcessGone(crashed, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        idleMain()

        assertEquals(ApplicationState.Type.WEBVIEW_CRASHED, state)
        // The container now holds a new WebView, and the splash shows the error text with a retry
        // button.
        assertNotSame(crashed, activity.page)
        assertEquals("Ojdå! Något gick fel.", activity.splashText().text.toString())
        activity.findViewById<View>(R.id.splash_retry_button).performClick()
        // Retry loads the default address into the new WebView.
        assertEquals(defaultAddress, activity.page.lastUrl)
    }

    @Test
    fun sslErrorOnAnAffectedWebViewProceedsOnlyForCertificateErrors() {
        // The reported WebView package version is set before a new WebViewController is built for
        // the app. The client under test is therefore created with that version in place.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "53.0.2785.124" })
        app.webView = WebViewController(app, app.webView.javascriptInterceptor)
        val activity = startedMain()
        var proceeded = 0
        var cancelled = 0
        val handler = object : SslErrorHandler() {
            override fun proceed() {
                proceeded++
            }

            override fun cancel() {
                cancelled++
            }
        }
        val client = shadowOf(activity.page).webViewClient

        // A hostname mismatch is cancelled on every occurrence and moves the state to
        // STARTUP_ERROR.
        repeat(2) { client.onReceivedSslError(activity.page, handler, SslError(SslError.SSL_IDMISMATCH, null as SslCertificate?)) }
        assertEquals(2, cancelled)
        assertEquals(ApplicationState.Type.STARTUP_ERROR, state)

        // An untrusted certificate error proceeds. The page is told through onNativeError with the
        // kind sslCertInvalid.
        client.onReceivedSslError(activity.page, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?))

        assertEquals(1, proceeded)
        assertEquals("javascript:window.integration.onNativeError('sslCertInvalid', '{\"message\":\"(3Invalid certificate type \"}');", activity.page.lastUrl)

        // Having accepted one, only the same kinds proceed.
        client.onReceivedSslError(activity.page, handler, SslError(SslError.SSL_IDMISMATCH, null as SslCertificate?))
        assertEquals(3, cancelled)
        // SSL_INVALID proceeds after the earlier acceptance, while the mismatch above was still
        // cancelled.
        client.onReceivedSslError(activity.page, handler, SslError(SslError.SSL_INVALID, null as SslCertificate?))
        assertEquals(2, proceeded)
    }

    @Test
    fun failedLoadOfTheDefaultAddressShowsTheMessage() {
        val activity = launchMain().get()
        // A main-frame GET of the default address, failing with a host lookup error.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(defaultAddress)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }

        shadowOf(activity.page).webViewClient.onReceivedError(activity.page, request, error)
        idleMain()

        // A failed load of the default address ends in LOADING_FAILED with the no-network message.
        assertEquals(ApplicationState.Type.LOADING_FAILED, state)
        assertEquals(Constants.Strings.NO_NETWORK_MESSAGE, activity.splashText().text.toString())
    }
}
