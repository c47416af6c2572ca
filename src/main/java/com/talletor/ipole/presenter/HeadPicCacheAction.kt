package com.talletor.ipole.presenter

import com.talletor.ipole.api.UserSession
import com.talletor.ipole.bean.UserInfo
import io.reactivex.functions.Function

/**
 * Stores the head picture of the given user.
 */
class HeadPicCacheAction(private val data: UserInfo) : Function<Boolean, Unit> {

    /**
     * The Boolean input is ignored. The picture comes from the UserInfo captured at construction.
     */
    override fun apply(it: Boolean) {
        UserSession.headPic = data.headPic
    }

}
