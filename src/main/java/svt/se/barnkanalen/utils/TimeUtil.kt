/*
 * Formats a duration in seconds as mm:ss, or as H:mm:ss from one hour up, by formatting it as a
 * date that many milliseconds after the epoch.
 */
package svt.se.barnkanalen.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeUtil {
    private val TIME_FORMAT_mm_ss = SimpleDateFormat("mm:ss", Locale.US)
    private val TIME_FORMAT_H_mm_ss = SimpleDateFormat("H:mm:ss", Locale.US)
    private var hourInMs: Long = 3600 * 1000

    // Values above one day are formatted in CET, shorter ones in GMT
    fun secondsToTime(seconds: Long): String {
        if (seconds > 86400) {
            TIME_FORMAT_mm_ss.timeZone = TimeZone.getTimeZone("CET")
            TIME_FORMAT_H_mm_ss.timeZone = TimeZone.getTimeZone("CET")
        } else {
            TIME_FORMAT_mm_ss.timeZone = TimeZone.getTimeZone("GMT")
            TIME_FORMAT_H_mm_ss.timeZone = TimeZone.getTimeZone("GMT")
        }
        // Example: 3725 seconds is 3,725,000 ms, which is at least hourInMs, so in GMT it prints
        // 1:02:05, while 125 seconds prints 02:05.
        return msToTime(seconds * 1000)
    }

    private fun msToTime(ms: Long): String {
        val dateFormat = if (ms >= hourInMs) TIME_FORMAT_H_mm_ss else TIME_FORMAT_mm_ss
        return dateFormat.format(Date(ms))
    }
}
