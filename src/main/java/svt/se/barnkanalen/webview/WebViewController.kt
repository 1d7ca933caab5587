/*
 * Builds one WebView, configures it, and places it in whichever FrameLayout the activity supplies,
 * moving it between containers without recreating it. Construction runs setupWebView, which
 * creates the view and installs a WebViewClient that checks each navigation's host and required
 * query parameters and turns load failures and render-process loss into ApplicationState changes.
 * It also installs a WebChromeClient that sends console output to Logger, and hands the view to
 * the JavascriptController singleton. JavaScript interfaces are attached on the first
 * addToContainer, because they need the MainActivity taken from the container's context.
 * lastPageLoadTime, set when a page finishes, drives shouldReloadWebApp.
 */
package svt.se.barnkanalen.webview

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import java.util.Calendar

import svt.se.barnkanalen.EnvironmentConstants
import svt.se.barnkanalen.activity.MainActivity
import svt.se.barnkanalen.application.ApplicationState
import svt.se.barnkanalen.javascript.JavascriptController
import svt.se.barnkanalen.javascript.JavascriptInterceptor
import svt.se.barnkanalen.utils.Constants
import svt.se.barnkanalen.utils.Logger
import svt.se.barnkanalen.utils.NativeError
import svt.se.barnkanalen.utils.logExceptionToSentry
import svt.se.barnkanalen.utils.WebUtil
import svt.se.barnkanalen.utils.WebViewVersionChecker

@SuppressLint("AddJavascriptInterface")
class WebViewController(context: Context, val javascriptInterceptor: JavascriptInterceptor) {
    /**
     * Set by the first addToContainer that attaches interfaces and cleared only in destroyWebView,
     * so interfaces are not added twice to the same view.
     */
    private var javascriptInterfacesAdded = false

    private val NAMESPACE = "WebViewController"
    /**
     * Stays null when createWebView caught an exception, and becomes null after the render process
     * dies; every use goes through safe calls, so those cases turn into no-ops.
     */
    private var webView: WebView? = null
    private var hasAcceptedError: Boolean = false
    private var containerView: FrameLayout? = null
    /**
     * Epoch milliseconds of the last onPageFinished; 0 means no page has finished yet, which
     * shouldReloadWebApp treats as needing a load.
     */
    var lastPageLoadTime: Long = 0
    private val DEFAULT_RELOAD_TIME: Long = 10800000
    private var hasWebViewSSLError: Boolean = false

    /**
     * Only valid while attached to a container whose context is a MainActivity; with no container,
     * casting null to the non-null type throws.
     */
    private val mainActivity: MainActivity
        get() = containerView?.context as MainActivity

    init {
        setupWebView(context)
        hasWebViewSSLError = WebViewVersionChecker.currentWebViewHasCTProblem()
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView(context: Context) {
        // The client setters and the JavascriptController hand-off all act on webView, so
        // createWebView must run first; if it left webView null they do nothing, while
        // enableDebuggingIfPossible still runs because it is static.
        createWebView(context)
        enableDebuggingIfPossible()
        setWebViewClient()
        setChromeClient()
        this.webView?.let { JavascriptController.getInstance().setWebView(it) }
    }

    fun removeFromContainer() {
        containerView?.removeView(this.webView)
        containerView = null
    }

    /**
     * Calling again with the same container returns early; a different container is handled by
     * detaching from the old one first, since a view can have only one parent and addView throws
     * otherwise.
     */
    fun addToContainer(containerView: FrameLayout) {
        if (this.containerView != null) {
            if (this.containerView == containerView) {
                // Already added to that container
                return
            }
            removeFromContainer()
        }
        this.containerView = containerView
        this.webView?.let { this.containerView?.addView(it) }
        // resumeTimers acts on all WebViews in the process, so it also undoes the pauseTimers call
        // made in destroyWebView.
        if (!javascriptInterfacesAdded) {
            this.webView?.let { javascriptInterceptor.addJavaScriptInterfaces(it, mainActivity) }
            javascriptInterfacesAdded = true
            this.webView?.resumeTimers()
        }
    }

    fun loadDefaultUrl() {
        Logger.log("loadDefaultUrl", "Url: ${WebUtil.defaultUrl()}")
        this.webView?.loadUrl(WebUtil.defaultUrl())
    }

    fun loadCustomUrl(url: String) {
        this.webView?.loadUrl(url)
    }

    fun goBack() {
        this.webView?.goBack()
    }

    fun canGoBack(): Boolean {
        return webView?.canGoBack() ?: false
    }

    fun requestFocus() {
        this.webView?.requestFocus()
    }

    private fun setWebViewClient() {
        webView?.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                try {
                    val uri = Uri.parse(url)
                    val host = uri.host.toLowerCase().replace("www.", "")
                    // In DEV every host passes; elsewhere a host outside APP_WEB_HOST that is not
                    // a development server URL stops the load and moves the app to LOADING_FAILED.
                    if (EnvironmentConstants.environment != Constants.Environment.DEV) {
                        if (Constants.App.APP_WEB_HOST.none { host == it || host.endsWith(".$it") }
                                && !WebUtil.isDevelopmentServerUrl(url)) {
                            Logger.error("onPageStarted", "Url not valid: $url")

                            webView?.stopLoading()
                            ApplicationState.getInstance().changeState(ApplicationState.Type.LOADING_FAILED,"Något gick fel, testa att starta om appen!")
                            return
                        }
                    }

                    // The current load is replaced by one to the URL with the parameters added,
                    // which calls onPageStarted again for the new URL.
                    if (!WebUtil.urlContainsRequiredParameters(url)) {
                        // Re-add parameters and reload
                        webView?.loadUrl(WebUtil.urlWithRequiredQueryParameters(url))
                        return
                    } else {
                        Logger.log("WebViewClient", "onPageStarted: $url")
                    }
                } catch (e: Exception) {
                    Logger.error("onPageStarted", "Error parsing Url: $url",e)
                    logExceptionToSentry(e)
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                Logger.log("WebViewClient", "onPageFinished: $url")
                // Updated on each finished page, so the reload interval in shouldReloadWebApp
                // counts from the latest load.
                lastPageLoadTime = Calendar.getInstance().timeInMillis
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                Logger.error("WebViewController","SSL error:" + error.toString())
                if (hasWebViewSSLError) {
                    if (hasAcceptedError && (error.primaryError == SslError.SSL_UNTRUSTED || error.primaryError == SslError.SSL_INVALID)) {
                        Logger.log("BarnWebAppClient", "onReceivedSslError: already accepted - proceeding")
                        handler.proceed()
                    } else {
                        if (error.primaryError == SslError.SSL_UNTRUSTED || error.primaryError == SslError.SSL_INVALID) {
                            // Only accept untrusted or invalid certificate errors
                            hasAcceptedError = true
                            // Notify the JS code about invalid certificate type
                            JavascriptController.getInstance().nativeError(NativeError(NativeError.Type.SSL_CERTIFICATE_INVALID,"(" + error.primaryError + "Invalid certificate type "))
                            handler.proceed()
                        } else {
                            ApplicationState.getInstance().changeState(ApplicationState.Type.STARTUP_ERROR,"Något gick fel, testa att starta om appen.")
                            handler.cancel()
                        }
                    }
                } else {
                    super.onReceivedSslError(view, handler, error)
                }
            }

            // On API 23 and later, a failure of the default URL itself marks loading as failed.
            // Separately, any resource error while the state is LOADING or LOADING_EXTERNALLY does
            // the same, so a single failed subresource during startup fails the whole load.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Logger.error(NAMESPACE,"onReceivedError (" + request.url + "): " + error.description,null)
                    if (request.url.toString() == WebUtil.defaultUrl()) {
                        ApplicationState.getInstance().changeState(ApplicationState.Type.LOADING_FAILED,"")
                    }
                }
                if (ApplicationState.getInstance().currentState == ApplicationState.Type.LOADING || ApplicationState.getInstance().currentState == ApplicationState.Type.LOADING_EXTERNALLY) {
                    ApplicationState.getInstance().changeState(ApplicationState.Type.LOADING_FAILED,"")
                }
            }

            @TargetApi(Build.VERSION_CODES.O)
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // Returns true only when this controller still holds a view: it is destroyed and
                // cleared so later calls do nothing, and the state becomes WEBVIEW_CRASHED.
                // Returning false leaves the crash unhandled, and the framework then kills the app
                // process.
                webView?.let {
                    destroyWebView(it)
                    webView = null
                    ApplicationState.getInstance().changeState(ApplicationState.Type.WEBVIEW_CRASHED,"")
                    return true
                }

                return false
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                try {
                    // Decisions in order: messages the JavascriptInterceptor recognises are
                    // consumed (true), development-server URLs on port 9010 load in place (false),
                    // in PRODUCTION a host outside APP_WEB_HOST is blocked (true), and anything
                    // else loads in the WebView. Parse failures, including a URL with no host,
                    // block the navigation.
                    if (javascriptInterceptor.shouldInterceptMessage(url, mainActivity)) {
                        Logger.log("shouldOverrideUrlLoading", "BarnplaySchemeEvent: $url")
                        return true
                    } else {
                        val uri = Uri.parse(url)
                        val host = uri.host.toLowerCase().replace("www.", "")
                        // Development server address with port 9010
                        val devRegex = Regex("https?://((\\d{1,3}.){3}(\\d{1,3}):9010).*")
                        if (url.matches(devRegex)) {
                            Logger.log("shouldOverrideUrlLoading", "Url: $url")
                            return false
                        }

                        if (EnvironmentConstants.environment == Constants.Environment.PRODUCTION && Constants.App.APP_WEB_HOST.none { host == it || host.endsWith(".$it") }) {
                            Logger.error("shouldOverrideUrlLoading","Not a valid URL: $url")
                            return true
                        }
                        Logger.log("shouldOverrideUrlLoading", "Url: $url")
                        return false
                    }
                } catch (e: Exception) {
                    Logger.error("shouldOverrideUrlLoading","Error during url parsing",e)
                    logExceptionToSentry(e)
                    return true
                }
            }
        }

        // When the WebView gains focus, the soft keyboard is hidden using the window token of the
        // focused view.
        this.webView?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus && mainActivity != null) {
                val imm = mainActivity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
    }

    /**
     * Detaches the view from its container before pausing and destroying it. Clearing
     * javascriptInterfacesAdded lets the next addToContainer attach interfaces again.
     */
    private fun destroyWebView(theWebView: WebView) {
        theWebView.removeAllViews()
        removeFromContainer()
        theWebView.pauseTimers()
        theWebView.onPause()
        theWebView.destroy()
        javascriptInterfacesAdded = false
    }

    /**
     * Returns true when nothing has loaded yet or enough time has passed. For example, with
     * lastPageLoadTime 1000 and a current time of 10801000, the difference equals
     * DEFAULT_RELOAD_TIME, so the result is true; one millisecond earlier it is false.
     */
    fun shouldReloadWebApp(): Boolean {
        if (lastPageLoadTime > 0) {
            if (Calendar.getInstance().timeInMillis - lastPageLoadTime >= DEFAULT_RELOAD_TIME) {
                return true
            }
        } else {
            return true
        }
        return false
    }

    private fun setChromeClient() {
        webView?.webChromeClient = object : WebChromeClient() {
            // Removes "%c" styling markers before logging; returning true suppresses the default
            // console output.
            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                var consoleString = cm.message()
                consoleString = consoleString.replace(Regex("%c"),"")
                Logger.log("onConsoleMessage",consoleString)
                return true
            }

            // Logs the alert text, then falls back to the default alert handling.
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                Logger.log("onJSAlert", message)
                return super.onJsAlert(view, url, message, result)
            }
        }
    }

    /**
     * If either caught exception occurs, webView stays null, STARTUP_ERROR is set with a matching
     * message, and the configuration below is skipped through safe calls.
     */
    private fun createWebView(context: Context?) {
        try {
            webView = WebView(context)
        } catch (ex: PackageManager.NameNotFoundException) {
            ApplicationState.getInstance().changeState(ApplicationState.Type.STARTUP_ERROR, "Appen kunde inte startas på grund av ett tillfälligt fel på enheten. Testa att starta om appen om någon minut.")
        } catch (e: IllegalArgumentException) {
            ApplicationState.getInstance().changeState(ApplicationState.Type.STARTUP_ERROR, "Appen kunde inte startas på grund av ett fel på enheten. Testa att uppdatera appar i Google Play Store.")
        }

        webView?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        webView?.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView?.isScrollbarFadingEnabled = true

        val settings = webView?.settings
        settings?.setLoadsImagesAutomatically(true)
        settings?.javaScriptEnabled = true
        settings?.domStorageEnabled = true

        webView?.visibility = View.VISIBLE
        /**
         * Allow media playback without a user gesture on API >= 17
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView?.settings?.mediaPlaybackRequiresUserGesture = false
        }
    }

    /**
     * Enables content debugging for all WebViews in the process, in every environment except
     * PRODUCTION, on KitKat and later.
     */
    private fun enableDebuggingIfPossible() {
        if (EnvironmentConstants.environment != Constants.Environment.PRODUCTION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
        }
    }
}
