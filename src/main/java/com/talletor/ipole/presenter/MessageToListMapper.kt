/*
 * A singleton RxJava map step that turns a whole message response, status wrapper included, into a
 * flat ArrayList through MessageGrouper.groupMessages, so the grouping can run off the main
 * thread.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.MsgListBean
import com.talletor.ipole.bean.MsgMainBean
import com.talletor.ipole.utils.MessageGrouper
import io.reactivex.functions.Function

/**
 * 把消息结果转换为消息列表
 */
object MessageToListMapper : Function<BaseData<MsgMainBean>, ArrayList<MsgListBean>> {
    override fun apply(t: BaseData<MsgMainBean>): ArrayList<MsgListBean> {
        return toMessageList(t)
    }

    private fun toMessageList(data: BaseData<MsgMainBean>): ArrayList<MsgListBean> {
        return MessageGrouper.groupMessages(data)
    }
}
