package svt.se.barnkanalen.utils

import io.sentry.Sentry

/**
 * Reports to Sentry only; nothing is written to the Android log.
 */
fun logExceptionToSentry(e: Exception) {
    Sentry.capture(e)
}
