/*
 * Hosts a single web view owned by the application object and drives everything around it from
 * application-wide state changes: the splash screen, the action bar, the search box, the cast
 * controls and the native video screen. The activity subscribes to ApplicationState and
 * NetworkManager in onResume and drops both in onPause, so transitions reach it only while it is
 * in the foreground. onResume chooses a state from connectivity, the current state and the
 * launching intent. handle then moves each state event onto the UI thread, where
 * handleApplicationState reacts to it and sometimes requests a follow-up state. The search box
 * also accepts a special prefix that switches the web app's server.
 */
package svt.se.barnkanalen.activity

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.ViewStub
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.mediarouter.app.MediaRouteButton

import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext

import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory

import svt.se.barnkanalen.EnvironmentConstants
import svt.se.barnkanalen.R
import svt.se.barnkanalen.application.ApplicationState
import svt.se.barnkanalen.application.ApplicationStateListener
import svt.se.barnkanalen.application.BarnplayApplication
import svt.se.barnkanalen.chromecast.CastUtil
import svt.se.barnkanalen.fragment.SplashScreenFragment
import svt.se.barnkanalen.javascript.JavascriptController
import svt.se.barnkanalen.network.NetworkManager
import svt.se.barnkanalen.utils.Constants
import svt.se.barnkanalen.utils.Logger
import svt.se.barnkanalen.utils.logExceptionToSentry
import svt.se.barnkanalen.utils.WebUtil
import svt.se.barnkanalen.webview.WebViewController

class MainActivity : AppCompatActivity(), ApplicationStateListener {
    private var mMediaRouteButton: MediaRouteButton? = null
    /**
     * Stops the same ACTION_VIEW link from loading again on every onResume; onNewIntent clears it
     * so a newly delivered link is loaded once.
     */
    private var externallyLoadedAlready: Boolean = false
    var mainMenu: Menu? = null
    /**
     * Looked up again on each access rather than cached, so callers get the container of the
     * current content view.
     */
    val webViewContainer: FrameLayout
        get() = findViewById(R.id.webViewContainer)
    /**
     * The web view belongs to the application, not the activity, so it outlives activity
     * recreation and is moved between containers instead of being rebuilt.
     */
    val webView: WebViewController
        get() = (application as BarnplayApplication).webView
    /**
     * Null when the fragment is not found; every caller here uses a safe call.
     */
    val splashScreen: SplashScreenFragment?
        get() = supportFragmentManager.findFragmentById(R.id.splashScreenFragment) as SplashScreenFragment?

    //--------------------------------------
    // Override
    //--------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Crash reporting is started only in the production environment.
        if (EnvironmentConstants.environment == Constants.Environment.PRODUCTION) {
            Sentry.init("https://SENTRY_PUBLIC_KEY@sentry.io/SENTRY_PROJECT_ID", AndroidSentryClientFactory(applicationContext))
        }

        setContentView(R.layout.activity_main)

        Logger.log("MainActivity", "Creating Activity")
        supportActionBar?.apply {
            setIcon(R.drawable.ic_logo)
            setDisplayShowHomeEnabled(true)
            hide()
        }

        // The cast context is created and the mini controller stub is inflated only on devices
        // that support the cast SDK; elsewhere the stub stays uninflated.
        if ((applicationContext as BarnplayApplication).isCompatibleWithCastSDKv3) {
            CastContext.getSharedInstance(this@MainActivity)
            findViewById<ViewStub>(R.id.cast_mini_controller).inflate()
        }

        webView.addToContainer(webViewContainer)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so the onResume that follows reads the new link instead of
        // the one the activity was launched with.
        setIntent(intent)
        externallyLoadedAlready = false
        Logger.log("MainActivity", "onNewIntent")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Logger.log("MainActivity", "onSaveInstanceState")
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Logger.log("MainActivity", "onRestoreInstanceState")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Logger.log("MainActivity", "onConfigurationChanged")
        // Detaches the shared web view before the superclass handles the change and reattaches it
        // afterwards to the container found at that moment.
        webView.removeFromContainer()
        super.onConfigurationChanged(newConfig)
        webView.addToContainer(webViewContainer)
    }

    override fun onPause() {
        Logger.log("MainActivity", "onPause")
        // Undoes the registrations made in onResume, keeping the receiver and both listeners
        // paired with each resume.
        val broadcastReceiver = (applicationContext as BarnplayApplication).networkReceiver
        applicationContext.unregisterReceiver(broadcastReceiver)
        NetworkManager.getInstance().stopListening(this)
        ApplicationState.getInstance().removeListener(this)
        super.onPause()
    }

    override fun onStop() {
        Logger.log("MainActivity", "onStop")
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        Logger.log("MainActivity", "onResume with currentState = " + ApplicationState.getInstance().currentState)
        // Added before any changeState call below, so this activity receives the transitions it
        // triggers itself.
        ApplicationState.getInstance().addListener(this)
        webView.addToContainer(webViewContainer)
        val broadcastReceiver = (applicationContext as BarnplayApplication).networkReceiver
        applicationContext.registerReceiver(broadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        NetworkManager.getInstance().startListening(this)

        // Without a connection nothing else is attempted: LOADING_FAILED makes the handler show
        // the no-network message, and the return skips intent handling.
        if (!NetworkManager.getInstance().isConnected(this)) {
            ApplicationState.getInstance().changeState(ApplicationState.Type.LOADING_FAILED, "")
            return
        }

        val startedIntent = intent
        val applicationState = ApplicationState.getInstance()
        // The branches are tested in order and the first match wins. A startup error beats an
        // incoming link, and a link beats a reload. Example: with state IDLE and a fresh
        // ACTION_VIEW intent, the link branch runs, not LOADING.
        if (applicationState.currentState == ApplicationState.Type.STARTUP_ERROR) {
            Logger.log(javaClass.simpleName, "Handling STARTUP_ERROR in activity onresume")
            // The stored payload of the last event holds the error text to display.
            splashScreen?.showMessage(applicationState.currentEventPayload)
            hideNavigationBar()

        } else if (Intent.ACTION_VIEW == startedIntent.action && !externallyLoadedAlready) {
            applicationState.changeState(ApplicationState.Type.LOADING_EXTERNALLY, "")
            val externalUrl = startedIntent.dataString
            // The external link gets the required query parameters appended before it is loaded
            // directly into the web view.
            val appropriateURL = WebUtil.urlWithRequiredQueryParameters(externalUrl)
            webView.loadCustomUrl(appropriateURL)
            externallyLoadedAlready = true

        } else if (applicationState.currentState == ApplicationState.Type.IDLE ||
                applicationState.currentState == ApplicationState.Type.LOADING_FAILED ||
                webView.shouldReloadWebApp()) {
            // LOADING with an empty payload makes the handler load the default URL.
            applicationState.changeState(ApplicationState.Type.LOADING, "")

        } else if (applicationState.currentState == ApplicationState.Type.MAIN) {
            // Issuing MAIN again reruns the MAIN handling: the splash is hidden, queued commands
            // are flushed and the bar is shown.
            applicationState.changeState(ApplicationState.Type.MAIN, "")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        mainMenu = menu
        menuInflater.inflate(R.menu.main, menu)

        // Any failure during setup is reported and swallowed. The remaining steps are skipped, but
        // the method still returns true, so the menu is displayed.
        try {
            if ((applicationContext as BarnplayApplication).isCompatibleWithCastSDKv3) {
                CastButtonFactory.setUpMediaRouteButton(applicationContext, menu, R.id.media_route_menu_item)
            }

            val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
            val actionSearch = menu.findItem(R.id.action_search)
            val searchView = actionSearch.actionView as SearchView
            // Binds the search field to this component's searchable configuration from the system
            // search service.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
            searchView.setIconifiedByDefault(false)
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    // A server-switch command is consumed and never forwarded as a search.
                    if (changeServerUrl(query)) return true
                    JavascriptController.getInstance().search(query)
                    JavascriptController.getInstance().scrollToTop()

                    return true
                }

                // Every edit runs a live search in the web app. Returning false leaves the
                // SearchView's default handling in place.
                override fun onQueryTextChange(newText: String): Boolean {
                    if (changeServerUrl(newText)) return false
                    JavascriptController.getInstance().search(newText)
                    JavascriptController.getInstance().scrollToTop()
                    return false
                }
            })

            actionSearch.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                // Expanding the search item moves the app into SEARCH. Collapsing clears the web
                // app's search and returns to MAIN.
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    ApplicationState.getInstance().changeState(ApplicationState.Type.SEARCH, "")
                    return true
                }

                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    JavascriptController.getInstance().clearSearch()
                    ApplicationState.getInstance().changeState(ApplicationState.Type.MAIN, "")
                    return true
                }
            })
        } catch (e: Exception) {
            logExceptionToSentry(e)
            Logger.error("onCreateOptionsMenu", "Failed onCreateOptionsMenu: " + e.localizedMessage, e)
        }

        return true
    }

    /**
     * Recognises text of the form "bphost:<target>" and switches servers by requesting LOADING
     * with the chosen URL as payload. matchEntire requires the whole text to match, and (.+) needs
     * at least one character, so "bphost:" alone returns false. The prefix is case-sensitive,
     * while named targets are compared in lowercase. Example: "bphost:Stage" gives "Stage", which
     * becomes "stage" and selects the stage URL.
     */
    private fun changeServerUrl(text: String): Boolean {
        val regex: Regex = "(bphost):(.+)".toRegex()

        val match = regex.matchEntire(text)

        if (match != null) {
            // Group 1 is the literal prefix and group 2 is everything after the colon.
            val payload = match.groups[2]?.value

            if (payload != null) {
                when (payload.toLowerCase()) {
                    "dev" -> {
                        ApplicationState.getInstance().changeState(ApplicationState.Type.LOADING, WebUtil.urlWithRequiredQueryParameters("https://dev.app-host.example/kids/"))
                        return true
                    }
                    "stage" -> {
                        ApplicationState.getInstance().changeState(ApplicationState.Type.LOADING, WebUtil.urlWithRequiredQueryParameters("https://stage.app-host.example/kids/"))
                        return true
                    }
                    "prod" -> {
                        ApplicationState.getInstance().changeState(ApplicationState.Type.LOADING, WebUtil.urlWithRequiredQueryParameters("https://www.app-host.example/kids/"))
                        return true
                    }
                }

                // A target that names no environment is treated as a URL. It is accepted only if
                // WebUtil approves it, and it keeps its original case.
                if (WebUtil.isDevelopmentServerUrl(payload)) {
                    ApplicationState.getInstance().changeState(ApplicationState.Type.LOADING, WebUtil.urlWithRequiredQueryParameters(payload))
                    return true
                }
            }
        }

        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // A tap on the search item is consumed here and gets no further handling in this method.
        if (item.itemId == R.id.action_search) {
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back steps through web history only when history exists and the state is MAIN,
        // VIDEO_NATIVE or VIDEO_CHROMECAST. In any other state, such as SEARCH or LOADING, it
        // falls through to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack() && (ApplicationState.getInstance().currentState == ApplicationState.Type.MAIN
                        || ApplicationState.getInstance().currentState == ApplicationState.Type.VIDEO_NATIVE
                        || ApplicationState.getInstance().currentState == ApplicationState.Type.VIDEO_CHROMECAST)) {
            webView.goBack()
            return true

        } else {
            return super.onKeyDown(keyCode, event)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Coming back from the video player restores MAIN, unless another video has started
        // loading in the meantime. In that case the state is left alone.
        if (requestCode == Constants.RequestCode.videoPlayerActivity && ApplicationState.getInstance().currentState != ApplicationState.Type.VIDEO_LOADING) {
            ApplicationState.getInstance().changeState(ApplicationState.Type.MAIN, "")
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    //--------------------------------------
    // Public
    //--------------------------------------

    fun startCastExpandedControlsActivity(preloading: Boolean = false) {
        val intent = Intent(this, CastExpandedControlsActivity::class.java)
        // The flag tells the expanded controls screen whether it is opened in preloading mode;
        // SHOW_PRELOAD_SCREEN passes true.
        intent.putExtra("preloading", preloading)
        startActivity(intent)
    }

    fun hideNavigationBar() {
        supportActionBar?.hide()
    }

    fun showNavigationBar() {
        supportActionBar?.show()
    }

    override fun handle(applicationStateEvent: ApplicationState.Event) {
        // Events can be raised from any thread, and the handler touches views, so each event is
        // posted to the UI thread.
        this.runOnUiThread { this.handleApplicationState(applicationStateEvent) }
    }

    fun handleApplicationState(event: ApplicationState.Event) {
        when (event.currentState) {
            ApplicationState.Type.IDLE -> hideNavigationBar()

            ApplicationState.Type.LOADING -> {
                Logger.log(javaClass.simpleName, "Processing LOADING state")
                splashScreen?.show()
                hideNavigationBar()
                // A non-empty payload is a URL, as sent by changeServerUrl; an empty one loads the
                // default address.
                if (event.payload.length > 0) {
                    webView.loadCustomUrl(event.payload)
                } else {
                    webView.loadDefaultUrl()
                }
            }

            ApplicationState.Type.LOADING_EXTERNALLY -> {
                Logger.log(javaClass.simpleName, "Processing LOADING_EXTERNALLY state")
                splashScreen?.show()
                hideNavigationBar()
            }

            ApplicationState.Type.WEBVIEW_CRASHED -> {
                Logger.log(javaClass.simpleName, "Processing WEBVIEW_CRASHED state")
                // The crashed web view is set up again and reattached before the error message is
                // shown.
                webView.setupWebView(this)
                webView.addToContainer(webViewContainer)
                splashScreen?.showMessage("Ojdå! Något gick fel.", true)
                hideNavigationBar()
            }

            ApplicationState.Type.STARTUP_ERROR -> {
                Logger.log(javaClass.simpleName, "Processing STARTUP_ERROR state")
                splashScreen?.showMessage(event.payload)
                hideNavigationBar()
            }

            ApplicationState.Type.LOADING_FAILED -> {
                Logger.log(javaClass.simpleName, "Processing LOADING_FAILED state")
                splashScreen?.showMessage(Constants.Strings.NO_NETWORK_MESSAGE)
                hideNavigationBar()
            }

            ApplicationState.Type.NETWORK_DISCONNECT -> {
                Logger.log(javaClass.simpleName, "Processing NETWORK_DISCONNECT state")
                splashScreen?.showMessage(Constants.Strings.NO_NETWORK_MESSAGE)
                hideNavigationBar()
            }

            ApplicationState.Type.NETWORK_CONNECTED -> {
                // After reconnection, the app reloads if the web view says it must; otherwise it
                // goes to MAIN. Either way a second state change follows, and it comes back
                // through handle.
                if (webView.shouldReloadWebApp()) {
                    ApplicationState.getInstance().changeState(ApplicationState.Type.LOADING, "")
                    return
                }
                Logger.log(javaClass.simpleName, "Processing NETWORK_CONNECTED state")
                ApplicationState.getInstance().changeState(ApplicationState.Type.MAIN, "")
            }

            ApplicationState.Type.MAIN -> {
                // Collapsing search issues MAIN with SEARCH as the old state. The splash and bar
                // were not changed by search, so the rest is skipped.
                if (event.oldState == ApplicationState.Type.SEARCH) return
                Logger.log(javaClass.simpleName, "Processing MAIN state")
                splashScreen?.hide(true)
                // Sends the web app any commands queued while it was not in the main state.
                JavascriptController.getInstance().flushCommandQueue()
                showNavigationBar()
            }

            ApplicationState.Type.SEARCH -> {
                Logger.log(javaClass.simpleName, "Processing SEARCH state")
                JavascriptController.getInstance().scrollToTop()
                webView.requestFocus()
            }

            ApplicationState.Type.VIDEO_LOADING -> hideNavigationBar()

            ApplicationState.Type.VIDEO_NATIVE -> {
                Logger.log(javaClass.simpleName, "Processing VIDEO_NATIVE state")
                // An empty payload opens nothing; otherwise the payload is passed to
                // VideoPlayerActivity.open.
                if (event.payload != "") {
                    VideoPlayerActivity.open(this, event.payload)
                }
            }

            ApplicationState.Type.VIDEO_CHROMECAST -> {

                // The payload is parsed into a cast event, and a payload that matches no event
                // ends the handling here.
                val chromecastEvent = CastUtil.ChromecastInternalEvent.fromString(event.payload) ?: return

                Logger.log("MainActivity", "VIDEO_CHROMECAST with event " + chromecastEvent)

                // While a playlist loads for casting, the bar is hidden and the screen is locked
                // to portrait.
                if (chromecastEvent == CastUtil.ChromecastInternalEvent.LOADING_PLAYLIST) {
                    hideNavigationBar()
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                }

                // Opens the expanded cast controls, either normally or with the preloading flag
                // for the preload screen.
                if (chromecastEvent == CastUtil.ChromecastInternalEvent.PRESENT_EXPANDED_ACTIVITY) {
                    startCastExpandedControlsActivity()
                } else if (chromecastEvent == CastUtil.ChromecastInternalEvent.SHOW_PRELOAD_SCREEN) {
                    startCastExpandedControlsActivity(true)
                }
            }

            else -> {}
        }
    }
}
