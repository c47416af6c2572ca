/*
 * Saves edits to the current user's profile through a chain of calls, where each step continues
 * only on code or status 1. updateUserDetail may first check the name. uploadAndUpdate may then
 * upload a new picture and put its returned path into the detail. submitUserDetail posts the
 * fields and copies the server's reply into UserSession. Separately, loadUserInfo fetches the home
 * page for this presenter's userId and hands it to the view, and each network step returns
 * silently when checkNetwork fails.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.R
import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.DataBody
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.bean.UpdateUser
import com.talletor.ipole.bean.UserDetail
import com.talletor.ipole.bean.UserInfoBean
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.userinfo.view.UserHomePageView
import java.util.ArrayList

class UserEditPresenter : BasePresenter<UserHomePageView>() {

    fun loadUserInfo(load: Boolean) {
        if (!checkNetwork()) return
        val userId = this.userId
        RxRequest<Any>().execute(ApiManager.instance.api.getUserHomePage(userId), object : ApiObserver<Any>(getContext(), load, mView) {

            override fun onNext(data: Any) {
                handleUserInfo(data as BaseData<UserInfoBean>)
            }

            private fun handleUserInfo(bean: BaseData<UserInfoBean>) {
                handleLoginExpired(bean.status)
                // handleLoginExpired sees every status, but only status 1 reaches the view; any
                // other status is otherwise dropped.
                if (bean.status == 1) {
                    mView?.userHomePage(bean.data)
                }
            }

        })
    }

    fun updateUserDetail(method_type: String, name: String, picPath: String,
                         userDetail: UserDetail?, chooseTags: ArrayList<Tags>?) {
        // The name check runs only when the name differs from token. Otherwise the flow goes
        // straight to uploadAndUpdate.
        if (name != token) {
            if (!checkNetwork()) return
            ForumApi.checkName(name, object : ResultCallback<Any> {
                override fun callBack(code: Int, data: Any?) {
                    handleCheckName(code, data as String)
                }

                private fun handleCheckName(code: Int, checkName: String) {
                    handleLoginExpired(code)
                    // On any code other than 1 the chain stops here, so neither the upload nor the
                    // submit happens and the caller gets no further signal from this presenter.
                    if (code == 1) {
                        uploadAndUpdate(method_type, picPath, userDetail, chooseTags)
                    }
                }
            })
        } else {
            uploadAndUpdate(method_type, picPath, userDetail, chooseTags)
        }
    }

    fun uploadAndUpdate(method_type: String, picPath: String, userDetail: UserDetail?,
                        chooseTags: ArrayList<Tags>?) {
        if (picPath.isEmpty()) {
            // 不修改头像
            submitUserDetail(method_type, userDetail, chooseTags)
        } else {
            if (!checkNetwork()) return
            ForumApi.uploadPic(getContext(), picPath, object : ResultCallback<Any> {
                override fun callBack(code: Int, data: Any?) {
                    handleUploadResult(code, data as String?)
                }

                private fun handleUploadResult(code: Int, data: String?) {
                    handleLoginExpired(code)
                    if (code == 1) {
                        // The uploaded path overwrites headPic on the caller's own UserDetail
                        // object before the submit, and a null result becomes an empty string. If
                        // userDetail is null the upload still runs, but submitUserDetail then
                        // returns without a request.
                        userDetail?.headPic = data ?: ""
                        submitUserDetail(method_type, userDetail, chooseTags)
                    }
                }
            })
        }
    }

    fun submitUserDetail(method_type: String, userDetail: UserDetail?,
                         chooseTags: ArrayList<Tags>?) {
        // Without a detail there is nothing to send, so the call ends with no request and no
        // toast.
        if (userDetail == null) return
        if (!checkNetwork()) return
        // Tags with a null or non-positive id are dropped: chosen ids 3, null, 0 and 7 give tagIds
        // [3, 7].
        val tagIds = arrayListOf<Int>()
        chooseTags?.forEach {
            val tagId = it.id ?: 0
            if (tagId > 0) tagIds.add(tagId)
        }
        // Missing text fields are sent as empty strings and a missing sex as 2, so every key is
        // present in the body whatever the detail holds.
        val body = DataBody()
                .add("description", userDetail.description ?: "")
                .add("email", userDetail.email ?: "")
                .add("headPic", userDetail.headPic ?: "")
                .add("mobile", userDetail.mobile ?: "")
                .add("name", userDetail.name ?: "")
                .add("sex", userDetail.sex ?: 2)
                .add("url", userDetail.url ?: "")
                .add("tagIds", tagIds.toList())
        RxRequest<Any>().execute(ApiManager.instance.api.updateUser(body), object : ApiObserver<Any>(getContext(), true) {

            override fun onNext(data: Any) {
                handleUpdateResult(data as BaseData<UpdateUser>)
            }

            private fun handleUpdateResult(bean: BaseData<UpdateUser>) {
                if (bean.status == 1) {
                    val updateUser = bean.data
                    val userId = updateUser?.userId
                    // headPic is copied even when null, and account falls back to an empty string.
                    // The stored userId is kept unless the reply carries a non-null, non-zero id.
                    UserSession.headPic = updateUser?.headPic
                    UserSession.account = updateUser?.name ?: ""
                    if (userId != null && userId != 0) {
                        UserSession.userId = userId
                    }
                    showToast(getString2(R.string.successfully_modified))
                    // method_type is passed through unchanged from updateUserDetail to sendToView,
                    // together with the reply data.
                    sendToView(method_type, bean.data)
                } else {
                    // A failed update shows the server message, or an empty text when the message
                    // is null, and leaves UserSession untouched.
                    showToast(bean.msg ?: "")
                }
            }
        })
    }

}
