/*
 * Looks up users to @-mention by keyword and hands the list to AtUserView, only when ForumApi
 * reports code 1.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.AtUserBean
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.tags.contract.AtUserView

/**
 * 查询@用户
 */
class AtUserPresenter: BasePresenter<AtUserView>() {

    /**查询@用户*/
    fun searchAtUser(keyword: String, i: Int) {
        if (!checkNetwork()) return

        ForumApi.searchAtUsers(keyword, i, object : ResultCallback<List<AtUserBean>> {
            override fun callBack(code: Int, list: List<AtUserBean>?) {
                handleLoginExpired(code)
                if (code == 1) {
                    // A null list on success becomes an empty list, so for code 1 the view always
                    // gets a non-null list; other codes reach no view call.
                    if (list == null) {
                        mView?.atUser(ArrayList())
                    } else {
                        mView?.atUser(list)
                    }
                }
            }
        })
    }
}
