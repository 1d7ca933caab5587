/*
 * Shows a short toast with the given text, but only when the configured environment is anything
 * other than production.
 */
package svt.se.barnkanalen.utils

import android.content.Context
import android.widget.Toast

import svt.se.barnkanalen.EnvironmentConstants

object ToastAlert {

    fun showToastShort(context: Context, text: String) {
        if (EnvironmentConstants.environment != Constants.Environment.PRODUCTION) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
    }

}
