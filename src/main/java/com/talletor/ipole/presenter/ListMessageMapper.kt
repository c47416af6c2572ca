/*
 * A singleton RxJava map step that hands a flat message list to MessageGrouper.buildSections and
 * emits the grouped list it returns, keeping no state.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.bean.MsgListBean
import com.talletor.ipole.utils.MessageGrouper
import io.reactivex.functions.Function

/**
 * 把消息列表重新整理为分组列表
 */
object ListMessageMapper : Function<List<MsgListBean>, ArrayList<MsgListBean>> {
    override fun apply(t: List<MsgListBean>): ArrayList<MsgListBean> {
        return processList(t)
    }

    private fun processList(data: List<MsgListBean>): ArrayList<MsgListBean>{
        return MessageGrouper.buildSections(data)
    }
}
