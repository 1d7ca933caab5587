/*
 * Default no-op callbacks for page events; each only writes a debug log, and JavascriptInterceptor
 * overrides all three.
 */
package svt.se.barnkanalen.javascript

import android.util.Log

open class BPJavascriptBridgeInterface {

    open fun onApplicationStarted() {
        Log.d("onApplicationStarted", "Unimplemented method")
    }

    open fun onVideoPlaying() {
        Log.d("onVideoPlaying", "Unimplemented method")
    }

    open fun onVideoClose() {
        Log.d("onVideoClose", "Unimplemented method")
    }
}
