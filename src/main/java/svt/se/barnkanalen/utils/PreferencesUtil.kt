/*
 * Wraps one named SharedPreferences file for saving and reading strings, plus a regex test; each
 * method swallows exceptions and falls back to a default.
 */
package svt.se.barnkanalen.utils

import android.content.Context

import java.util.regex.Pattern

object PreferencesUtil {

    private var PREFS_NAME = "bp_prefs"

    fun matchRegex(line: String, pattern: String): Boolean {
        try {
            // find() looks for a match anywhere in line, and an invalid pattern gives false.
            return Pattern.compile(pattern).matcher(line).find()
        } catch (e: Exception) {
            return false
        }

    }

    fun SaveToSharedPreferences(cx: Context, line: String, prefName: String) {
        // Empty input is never stored, so it cannot overwrite an existing value.
        if (line != "") {
            try {
                val preferences = cx.getSharedPreferences(PREFS_NAME, 0)
                val editor = preferences.edit().putString(prefName, line)
                // commit writes synchronously on the calling thread.
                editor.commit()
            } catch (e: Exception) {

            }

        }
    }

    fun GetSharedPreference(cx: Context, prefName: String): String {
        try {
            val preferences = cx.getSharedPreferences(PREFS_NAME, 0)
            return preferences.getString(prefName, "")!!
        } catch (e: Exception) {
            return ""
        }

    }
}
