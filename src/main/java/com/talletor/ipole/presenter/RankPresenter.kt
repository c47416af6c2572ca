/*
 * Loads the point leaderboard for userId and hands the list to LeaderBoardView. ApiObserver is
 * given the context, the showLoading flag and the view.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseListData
import com.talletor.ipole.bean.LeaderBoardBean
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.ui.share.contract.LeaderBoardView

/**
 * 排名信息获取
 */
class RankPresenter: BasePresenter<LeaderBoardView>() {

    /**获取用户积分排名*/
    fun loadRank(showLoading: Boolean) {
        if (!checkNetwork()) return

        RxRequest<BaseListData<LeaderBoardBean>>().execute(
            ApiManager.instance.api.getLeaderBoard(userId), object : ApiObserver<BaseListData<LeaderBoardBean>>(getContext(), showLoading, mView) {
                override fun onNext(o: BaseListData<LeaderBoardBean>) {
                    super.onNext(o)

                    handleLoginExpired(o.status)
                    // handleLoginExpired sees every status, but the view receives the list only on
                    // status 1.
                    if (o.status == 1) {
                        mView?.getRank(o.data)
                    }
                }
            })
    }
}
