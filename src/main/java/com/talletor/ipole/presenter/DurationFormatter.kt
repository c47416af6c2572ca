/*
 * Adapts relative-time formatting into an RxJava map step: the emitted timestamp and the stored
 * end value go to DateFormatter.formatRelativeTime.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.utils.DateFormatter
import io.reactivex.functions.Function

/**
 * 把创建时间与结束时间格式化为时间文字
 */
class DurationFormatter(private val created:Long, private val end: Long?) : Function<Long, String> {
    override fun apply(t: Long): String {
        return formatDuration(t)
    }

    private fun formatDuration(created:Long):String{
        return DateFormatter.formatRelativeTime(created, end)
    }
}
