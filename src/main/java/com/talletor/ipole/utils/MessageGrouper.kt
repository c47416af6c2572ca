/*
 * Turns four age buckets of messages into one list for display. groupMessages flattens day, week,
 * month and earlier into a single list and stamps each bean's time with 1 to 4. buildSections
 * reads those tags back and lays the list out as titled sections. Each header row is a plain
 * MsgListBean with a localized title and a negative msgId of -1 to -4 that matches its bucket.
 */
package com.talletor.ipole.utils

import com.talletor.ipole.R
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.MsgListBean
import com.talletor.ipole.bean.MsgMainBean
import com.talletor.ipole.global.MyApplication

object MessageGrouper {
    /**
     * 分配时间
     */
    fun groupMessages(data: BaseData<out MsgMainBean?>?): ArrayList<MsgListBean> {
        // Beans are tagged in place, so the caller's objects change too. A null data, null bucket
        // or empty bucket is skipped, so the result is an empty list when all four are missing.
        val list: ArrayList<MsgListBean> = ArrayList<MsgListBean>()
        val day = data?.data?.day
        val week = data?.data?.week
        val month = data?.data?.month
        val earlier = data?.data?.earlier

        if (!day.isNullOrEmpty()) {
            for (bean in day) {
                bean.time = 1 // 设置时间为 1
            }
            list.addAll(day)
        }
        if (!week.isNullOrEmpty()) {
            for (bean in week) {
                bean.time = 2 // 设置时间为 2
            }
            list.addAll(week)
        }
        if (!month.isNullOrEmpty()) {
            for (bean in month) {
                bean.time = 3 // 设置时间为 3
            }
            list.addAll(month)
        }
        if (!earlier.isNullOrEmpty()) {
            for (bean in earlier) {
                bean.time = 4 // 设置时间为 4
            }
            list.addAll(earlier)
        }

        return list
    }

    fun buildSections(data0: List<MsgListBean>): ArrayList<MsgListBean> {
        val sections: ArrayList<MsgListBean> = ArrayList<MsgListBean>()

        // Output order is always today, week, month, earlier, whatever the input order, and each
        // bucket keeps its input order; beans whose time is not 1 to 4 are dropped. E.g. [a(2),
        // c(4), b(2)] becomes [week header(-2), a, b, earlier header(-4), c].
        if (data0.isNotEmpty()) {
            // 根据时间字段将消息分组
            val today = data0.filter { it.time == 1 }
            val thisWeek = data0.filter { it.time == 2 }
            val thisMonth = data0.filter { it.time == 3 }
            val earlier = data0.filter { it.time == 4 }

            // 添加分组标题和对应的消息
            if (today.isNotEmpty()) {
                val sec = MsgListBean()
                sec.title = MyApplication.appContext.getString(R.string.today)
                sec.time = 1
                sec.msgId = -1
                sections.add(sec)
                sections.addAll(today)
            }

            if (thisWeek.isNotEmpty()) {
                val sec = MsgListBean()
                sec.title = MyApplication.appContext.getString(R.string.this_week)
                sec.time = 2
                sec.msgId = -2
                sections.add(sec)
                sections.addAll(thisWeek)
            }

            if (thisMonth.isNotEmpty()) {
                val sec = MsgListBean()
                sec.title = MyApplication.appContext.getString(R.string.this_month)
                sec.time = 3
                sec.msgId = -3
                sections.add(sec)
                sections.addAll(thisMonth)
            }

            if (earlier.isNotEmpty()) {
                val sec = MsgListBean()
                sec.title = MyApplication.appContext.getString(R.string.earlier)
                sec.time = 4
                sec.msgId = -4
                sections.add(sec)
                sections.addAll(earlier)
            }
        }

        return sections
    }

}
