/*
 * Sends an exception to Sentry, as a plain function or as an extension.
 */
package svt.se.barnkanalen.utils

import io.sentry.Sentry

fun logExceptionToSentry(e: Exception) {
    Sentry.capture(e)
}

@JvmName("logToSentry")
fun Exception.logExceptionToSentry() = logExceptionToSentry(this)
