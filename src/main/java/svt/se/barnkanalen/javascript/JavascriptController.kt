/*
 * Builds calls into the page's window.integration object and runs them in one shared WebView. Each
 * public method fills a STATEMENT template, escaping string arguments, wraps the result in a
 * JavascriptCommand and passes it to issueCommand, which queues it and flushes. The queue is held
 * back until setApplicationStarted(true); after that, every pending command runs in order and the
 * queue is emptied. setWebView has to come first, because a flush with no view runs nothing yet
 * still clears the queue.
 */
package svt.se.barnkanalen.javascript

import android.webkit.WebView

import svt.se.barnkanalen.chromecast.CastUtil
import svt.se.barnkanalen.utils.Logger
import svt.se.barnkanalen.utils.NativeError

class JavascriptController {

    /**
     * One process-wide controller; Java code reaches it through sharedInstance().
     */
    companion object {
        var instance = JavascriptController()

        @JvmName("sharedInstance")
        fun getInstance() = instance
    }

    private var webView: WebView? = null
    /**
     * Gate for the queue: while it is false, commands only accumulate. JavascriptInterceptor sets
     * it when the page reports its application start.
     */
    private var applicationStarted: Boolean = false
    /**
     * Commands waiting for the gate, kept in call order.
     */
    private val commandQueue = mutableListOf<JavascriptCommand>()

    private enum class STATEMENT(val value: String) {
        INTEGRATION_METHOD("window.integration.%s"),

        SEARCH_TITLE("searchForTitle('%s');"),
        CLEAR_SEARCH("clearSearchResult();"),
        SHOW_TITLE("showTitle('%s');"),
        SCROLL_TO_TOP("scrollToTop();"),
        NATIVE_ERROR("onNativeError('%s', '%s');"),
        CHROMECAST_DEVICE_NAME("setChromecastDeviceName('%s');"),
        CHROMECAST_STATUS("setChromecastStatus('%s', '%s');"),
        CHROMECAST_PLAYER_STATE("setChromecastPlayerState('%s', '%s');"),
        CHROMECAST_TIME_UPDATE("onChromecastTimeUpdate('%s', '%s');"),
        CHROMECAST_QUEUE_NEXT_ITEM("chromecastQueueNextItem();"),
        CHROMECAST_SHOW_CREDITS("chromecastShowCredits();"),
        VIDEOCALLBACK_EVENT("videoCallback('%s', '%s');"),
        VIDEO_TRACKING_CALLBACK_EVENT("videoTrackingCallback('%s', '%s');");

        // Puts value into INTEGRATION_METHOD; for example, SEARCH_TITLE gives
        // window.integration.searchForTitle('%s'); and the caller's second format call fills the
        // %s slots.
        fun getStatement(): String = java.lang.String.format(INTEGRATION_METHOD.value, value)
    }

    fun setWebView(webview: WebView) {
        this.webView = webview
    }

    /**
     * Does not flush on its own; queued commands run on the next issueCommand or on an explicit
     * flushCommandQueue call.
     */
    fun setApplicationStarted(applicationStarted: Boolean) {
        this.applicationStarted = applicationStarted
    }

    fun search(query: String) {
        Logger.log("JavascriptController", "search: $query")
        // The escaped text is a format argument, not part of the template, so a % in the query is
        // copied literally. For example, it's becomes window.integration.searchForTitle('it\'s');
        issueCommand(JavascriptCommand(String.format(STATEMENT.SEARCH_TITLE.getStatement(), escapeForJsString(query))))
    }

    // Escapes backslashes, single quotes and line breaks so the value stays inside a single-quoted JS string literal
    private fun escapeForJsString(value: String): String =
            value.replace("\\", "\\\\")
                    .replace("'", "\\'")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\u2028", "\\u2028")
                    .replace("\u2029", "\\u2029")

    fun clearSearch() {
        Logger.log("JavascriptController", "CLEAR_SEARCH")
        // The template has no placeholders, so format returns it unchanged.
        issueCommand(JavascriptCommand(String.format(STATEMENT.CLEAR_SEARCH.getStatement())))
    }

    fun nativeError(error: NativeError) {
        Logger.log("JavascriptController", "nativeError: ${error.getTypeString()}")
        issueCommand(JavascriptCommand(String.format(STATEMENT.NATIVE_ERROR.getStatement(), escapeForJsString(error.getTypeString()), escapeForJsString(error.getCustomDataString()))))
    }

    fun scrollToTop() {
        Logger.log("JavascriptController", "SCROLL_TO_TOP")
        issueCommand(JavascriptCommand(String.format(STATEMENT.SCROLL_TO_TOP.getStatement())))
    }

    fun setChromecastStatus(chromecastStatus: CastUtil.DeviceStatus, customData: String) {
        Logger.log("JavascriptController", "setChromecastStatus: $chromecastStatus \n $customData")
        // The status enum's name goes in as it is; only customData is escaped, and
        // setChromecastPlayerState below treats playerState.value the same way.
        issueCommand(JavascriptCommand(String.format(STATEMENT.CHROMECAST_STATUS.getStatement(), chromecastStatus.name, escapeForJsString(customData))))
    }

    fun setChromecastPlayerState(playerState: CastUtil.PlayerState, customData: String) {
        Logger.log("JavascriptController", "setChromecastPlayerState: ${playerState.value} \n $customData")
        issueCommand(JavascriptCommand(String.format(STATEMENT.CHROMECAST_PLAYER_STATE.getStatement(), playerState.value, escapeForJsString(customData))))
    }

    fun chromecastTimeUpdate(positionSeconds: Long, customData: String) {
        // The position goes through %s, so script gets it quoted, e.g. 1500 arrives as '1500'.
        issueCommand(JavascriptCommand(String.format(STATEMENT.CHROMECAST_TIME_UPDATE.getStatement(), positionSeconds, escapeForJsString(customData))))
    }

    fun chromecastQueueNextItem() {
        Logger.log("JavascriptController", "chromecastQueueNextItem")
        issueCommand(JavascriptCommand(String.format(STATEMENT.CHROMECAST_QUEUE_NEXT_ITEM.getStatement())))
    }

    fun chromecastPreloadShowCredits() {
        Logger.log("JavascriptController", "chromecastPreloadShowCredits")
        issueCommand(JavascriptCommand(String.format(STATEMENT.CHROMECAST_SHOW_CREDITS.getStatement())))
    }

    fun onNativePlayerEvent(event: String, data: String) {
        // Event and data are both escaped for videoCallback; onNativePlayerTrackingEvent does the
        // same for videoTrackingCallback. Neither method writes a log line.
        issueCommand(JavascriptCommand(String.format(STATEMENT.VIDEOCALLBACK_EVENT.getStatement(), escapeForJsString(event), escapeForJsString(data))))
    }
    
    fun onNativePlayerTrackingEvent(event: String, data: String) {
        issueCommand(JavascriptCommand(String.format(STATEMENT.VIDEO_TRACKING_CALLBACK_EVENT.getStatement(), escapeForJsString(event), escapeForJsString(data))))
    }
    
    private fun issueCommand(command: JavascriptCommand) {
        // Adding before flushing keeps call order, so a new command runs after any older pending
        // ones.
        commandQueue.add(command)
        flushCommandQueue()
    }

    /**
     * Public so the owner can drain commands queued before start once the gate is open.
     */
    fun flushCommandQueue() {
        if (applicationStarted && commandQueue.isNotEmpty()) {
            for (command in commandQueue) {
                command.executeIn(webView)
            }
            // Cleared even when webView is null; in that case each executeIn returned without
            // running.
            commandQueue.clear()
        }
    }
}
