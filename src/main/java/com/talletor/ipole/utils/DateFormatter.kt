/*
 * Turns epoch-millisecond timestamps into date strings in the device's default locale, and
 * produces a coarse relative age (just now, hours, days) for recent times. formatTime goes through
 * toDate, which formats and then re-parses so that the Date keeps only the fields the pattern
 * holds, and then formats again. formatRelativeTime uses start instead of l when start is
 * positive. It falls back to formatTime once more than five whole days have passed.
 */
package com.talletor.ipole.utils

import com.talletor.ipole.R
import com.talletor.ipole.global.MyApplication
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {
    fun formatTime(l: Long, formatType: String = "yyyy-MM-dd"): String {
        // Zero means there is no timestamp, so the result is an empty string.
        if (l == 0L) {
            return ""
        }
        val date = toDate(l, formatType)
        return formatDate(date, formatType) ?: ""
    }

    fun toDate(l: Long, formatType: String): Date? {
        val date = Date(l)
        val s = formatDate(date, formatType)
        // Re-parsing drops anything finer than the pattern. With "yyyy-MM-dd" the time of day
        // becomes local midnight. parse with a ParsePosition returns null instead of throwing when
        // the text does not match.
        return parseDate(s, formatType)
    }

    fun formatDate(date: Date?, formatType: String?): String? {
        val result: String?
        val sdf = SimpleDateFormat(formatType, Locale.getDefault())
        result = sdf.format(date)
        return result ?: ""
    }

    fun parseDate(value: String?, formatType: String?): Date? {
        val sdf = SimpleDateFormat(formatType, Locale.getDefault())
        return sdf.parse(value, ParsePosition(0))
    }

    /**
     * 相对时间：刚刚、几小时前、几天前，超过5天显示日期
     */
    @Synchronized
    @JvmOverloads
    fun formatRelativeTime(l: Long?, start: Long? = null): String {
        val compareTime = if (null != start && start > 0) {
            start
        } else {
            l
        }
        if (null == compareTime || compareTime == 0L) {
            return ""
        }
        val format = System.currentTimeMillis()
        try {
            // Integer division gives whole elapsed days. For example, 30 hours ago gives a day of
            // 1, so the result is "1" plus the day string.
            val day = (format - compareTime) / (24 * 60 * 60 * 1000)
            if (day > 5) {
                //超过5天的处理,显示日期
                return formatTime(compareTime)
            } else if (day >= 1) {
                //多少天前
                return day.toString() + MyApplication.appContext.getString(R.string.day)
            } else {
                // Here day is 0, so this is simply the elapsed hours. For example, 2h59m gives 2,
                // which falls through to "just now".
                val hour = (format - compareTime) % (24 * 60 * 60 * 1000) / (60 * 60 * 1000)
                if (hour >= 3) {
                    //多少个时前
                    return hour.toString() + MyApplication.appContext.getString(R.string.hours)
                } else {
                    // A compareTime in the future makes every value negative, so it skips all
                    // branches and ends with the empty string.
                    val second = (format - compareTime) % (60 * 1000) / 1000
                    if (second >= 0) {
                        //刚刚
                        return MyApplication.appContext.getString(R.string.just_a_moment_ago)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}
