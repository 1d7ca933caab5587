/*
 * Writes log lines to Android's log under one fixed tag, lining up a severity column and a
 * logger-name column before the message. Errors are always written; debug and info lines are
 * dropped in the production environment.
 */
package svt.se.barnkanalen.utils

import android.util.Log

import svt.se.barnkanalen.EnvironmentConstants

object Logger {
    private var NAMESPACE = "BARNPLAY"

    fun error(message: String) {
        error("Logger", message, null)
    }

    @JvmOverloads
    fun error(loggerName: String, message: String, e: Exception? = null) {
        var e: Exception? = e
        if (e == null) {
            // A missing exception is replaced by one built from the message, so every error line
            // carries a stack trace.
            e = Exception(message)
        }

        Log.e(NAMESPACE, formatMessage("ERROR", loggerName, message), e)
    }

    fun log(message: String) {
        log("Logger", message)
    }

    fun log(loggerName: String, message: String) {
        if (EnvironmentConstants.environment != Constants.Environment.PRODUCTION) {
            Log.d(NAMESPACE, formatMessage("DEBUG", loggerName, message))
        }
    }

    fun info(loggerName: String, message: String) {
        if (EnvironmentConstants.environment != Constants.Environment.PRODUCTION) {
            Log.i(NAMESPACE, formatMessage("INFO", loggerName, message))
        }
    }

    /**
     * Formats a message on the form "(SEVERITY) Logger name: message"
     * @param logLevel level of message (DEBUG, INFO, ERROR)
     * @param loggerName name of logger, ex. "DeviceManager"
     * @param message message to log
     * @return formatted message
     */
    private fun formatMessage(logLevel: String, loggerName: String, message: String): String {
        // Example: level DEBUG and name "Net" give " (DEBUG) " with one leading space (9 chars),
        // then "Net" plus 23 spaces (26 chars), then ": " and the message.
        return "${padRight("($logLevel) ", 8)}${padLeft(loggerName, 25)}: $message"
    }

    /**
     * Appends spaces until the text is one character longer than size; text already longer than
     * size is returned as it is.
     */
    private fun padLeft(str: String, size: Int): String {
        var paddedString = str
        var strLength = str.length
        if (strLength > size) {
            return paddedString
        }

        while (strLength <= size) {
            paddedString += " "
            strLength += 1
        }

        return paddedString
    }

    /**
     * Same length rule as padLeft, but the spaces go in front of the text.
     */
    private fun padRight(str: String, size: Int): String {
        var paddedString = str
        var strLength = str.length
        if (strLength > size) {
            return paddedString
        }

        while (strLength <= size) {
            paddedString = " $paddedString"
            strLength += 1
        }

        return paddedString
    }
}
