/*
 * View callbacks for the blacklisted-user list, which may be null, and a user removed by id.
 */
package com.talletor.ipole.ui.set.contract

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.BlackListUserBean

interface BlacklistView :BaseView{
    fun blacklist(data: List<BlackListUserBean>?)
    fun removeBlack(userId:String?)
}
