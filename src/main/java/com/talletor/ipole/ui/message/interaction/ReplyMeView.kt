/*
 * Declares the replyMe callback, which receives a nullable list of MsgListBean messages.
 */
package com.talletor.ipole.ui.message.interaction

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.MsgListBean

interface ReplyMeView : BaseView {

    fun replyMe(list: List<MsgListBean>?)

}
