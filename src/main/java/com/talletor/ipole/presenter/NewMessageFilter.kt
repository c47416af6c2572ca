/*
 * An RxJava map step that answers whether a message list holds an entry whose time equals the
 * given msgId and whose own msgId is above zero. It scans the list given to the constructor, and
 * the first match ends the loop.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.bean.MsgListBean
import io.reactivex.functions.Function

/**
 * 判断列表中是否有时间等于 msgId 且 msgId 大于 0 的消息
 */
class NewMessageFilter(private val messages:ArrayList<MsgListBean>, private val msgId: Int?) : Function<ArrayList<MsgListBean>, Boolean>{
    override fun apply(t: ArrayList<MsgListBean>): Boolean {
        return hasNewMessage(t)
    }

    private fun hasNewMessage(messages:ArrayList<MsgListBean>):Boolean{
        var hasNewMsg = false;
        for (message in this@NewMessageFilter.messages) {
            val newId = message.msgId ?: 0
            if (message.time == this@NewMessageFilter.msgId && newId > 0) {
                hasNewMsg = true
                break;
            }
        }
        return hasNewMsg
    }
}
