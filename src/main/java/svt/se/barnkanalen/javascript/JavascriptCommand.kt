/*
 * Holds one JavaScript statement, runs it in a WebView as a javascript: URL and then tells the
 * optional handler.
 */
package svt.se.barnkanalen.javascript

import android.webkit.WebView

class JavascriptCommand {

    private val statement: String

    private var resultHandler: CommandExecutedHandler? = null

    internal constructor(statement: String) {
        this.statement = statement
    }

    internal constructor(statement: String, resultHandler: CommandExecutedHandler) {
        this.statement = statement
        this.resultHandler = resultHandler
    }

    fun executeIn(view: WebView?) {
        // A null view means the statement is not run and the handler is not called.
        if (view == null) {
            return
        }

        view.loadUrl("javascript:$statement")
        resultHandler?.executed(statement)
    }
}
