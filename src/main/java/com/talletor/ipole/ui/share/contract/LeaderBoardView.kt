/*
 * One callback that returns the invitation ranking list, which may be null.
 */
package com.talletor.ipole.ui.share.contract

import com.talletor.ipole.bean.LeaderBoardBean
import com.talletor.ipole.base.BaseView

interface LeaderBoardView : BaseView {
    fun getRank(invitationList: List<LeaderBoardBean>?)
}
