/*
 * Turns a fixed pair of timestamps into an RxJava map function that returns a relative-time
 * string, ignoring the value it maps.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.utils.DateFormatter
import io.reactivex.functions.Function

/**
 * RX数据转换方式
 */
class DuringMapper(private val created: Long?, private val end: Long?) : Function<Long, String> {

    override fun apply(t: Long): String {
        return format(t)
    }

    /**
     * 格式化时间
     */
    fun format(it: Long): String {
        return DateFormatter.formatRelativeTime(created, end)
    }

}
