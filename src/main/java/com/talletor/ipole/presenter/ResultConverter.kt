/*
 * A Function that MessagePresenter2 maps over, turning a whole BaseData<MsgMainBean> response into
 * the list that MessageGrouper.groupMessages returns.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.MsgListBean
import com.talletor.ipole.bean.MsgMainBean
import com.talletor.ipole.utils.MessageGrouper
import io.reactivex.functions.Function

object ResultConverter : Function<BaseData<MsgMainBean>, ArrayList<MsgListBean>> {
    override fun apply(t: BaseData<MsgMainBean>): ArrayList<MsgListBean> {
        return MessageGrouper.groupMessages(t)
    }
}
