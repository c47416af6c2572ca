/*
 * Turns numbers into fixed two-decimal strings, shortened counts and capped badge text, and parses
 * doubles leniently with a fallback.
 */
package com.talletor.ipole.utils

import android.text.TextUtils
import com.talletor.ipole.R
import com.talletor.ipole.global.MyApplication
import java.math.BigDecimal
import java.text.DecimalFormat

object NumberFormatter {
    /**
     * Negative input, and NaN, which fails the comparison, yield "0.00"; otherwise exactly two
     * places are kept, e.g. 1.5 gives "1.50".
     */
    fun formatTwoDecimals(value: Double): String {
        if (value >= 0) {
            val decimalFormat: DecimalFormat = DecimalFormat("0.00")
            return decimalFormat.format(value)
        }
        return "0.00"
    }

    fun roundToTwoDecimals(value: Double): String {
        return BigDecimal(value).setScale(
            2,
            BigDecimal.ROUND_HALF_UP
        ).toString()
    }

    fun parseDoubleOrDefault(number: String, defaultValue: Double): Double {
        if (TextUtils.isEmpty(number)) {
            return defaultValue
        }
        try {
            return number.toDouble()
        } catch (e: Exception) {
            return defaultValue
        }
    }

    /**
     * Counts from 10000 up are shown in units of ten thousand with the ten_thousand suffix, e.g.
     * 12345 becomes "1.23" plus the suffix; smaller counts print as they are.
     */
    fun formatCount(count: Int): String {
        if (count >= 10000) {
            return NumberFormatter.formatTwoDecimals(count.toDouble() / 10000) + MyApplication.appContext
                .getString(R.string.ten_thousand)
        }
        return count.toString()
    }

    fun formatBadgeCount(currentUnReadCount: Int): String {
        return if (currentUnReadCount > 99) "99+" else currentUnReadCount.toString()
    }
}
