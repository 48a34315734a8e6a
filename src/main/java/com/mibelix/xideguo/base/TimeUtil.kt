/*
 * Turns times into text: millis2String formats an epoch instant in the default locale and time
 * zone, and millis2Hm splits a duration into zero-padded hours and minutes.
 */
package com.mibelix.xideguo.base

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TimeUtil {

    companion object {

        fun millis2String(millis: Long, pattern: String = "yyyy-MM-dd HH:mm"): String =
                SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

        /**
         * Milliseconds since midnight as hours and minutes, e.g. 28800000 gives "08:00".
         */
        fun millis2Hm(millis: Int): String = String.format("%02d:%02d", millis / 3600000, millis / 60000 % 60)
    }
}
