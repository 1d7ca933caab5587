package svt.se.barnkanalen.utils

import android.os.Build
import android.webkit.WebView

/**
 * WebView 53 shipped a certificate transparency check that rejects valid certificates once the
 * build is a few weeks old, so on that version the app handles SSL errors itself.
 */
object WebViewVersionChecker {
    private const val CT_PROBLEM_MAJOR_VERSION = 53

    fun currentWebViewHasCTProblem(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false
        }
        val versionName = WebView.getCurrentWebViewPackage()?.versionName ?: return false
        return versionName.substringBefore('.').toIntOrNull() == CT_PROBLEM_MAJOR_VERSION
    }
}
