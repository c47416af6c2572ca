/*
 * Supports the profile completion screen: loadTags lists selectable tags of a given type,
 * resolveTypeIcon maps a type name to an icon off the main thread, and saving runs uploadAvatar,
 * then saveProfile, then finishProfile. uploadAvatar passes the upload's returned string into
 * saveProfile as headPic, and a successful save hands the returned UserInfo to finishProfile. That
 * step writes head picture and name into UserSession on an io thread before telling the view on
 * the main thread. Rx subscriptions are registered with addDisposable.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.R
import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.BaseListData
import com.talletor.ipole.bean.DataBody
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.login.contract.CompleteInfoView
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

/**
 * 资料编辑
 */
class ProfileEditPresenter : BasePresenter<CompleteInfoView>() {

    fun loadTags(type: Int, showLoading: Boolean) {
        if (!checkNetwork()) {
            return
        }
        val page = 0
        val pageSize = 60
        // Always requests the first page (0) with up to 60 tags, with the second argument fixed at
        // 0. A non-1 status is ignored without a toast.
        RxRequest<BaseListData<Tags>>().execute(ApiManager.instance.api.getTags(page, 0, type, pageSize), object : ApiObserver<BaseListData<Tags>>(getContext(), showLoading, mView) {
            override fun onNext(result: BaseListData<Tags>) {
                handleLoginExpired(result.status)
                if (result.status == 1) {
                    mView?.listTags(result.data)
                }
            }
        })
    }

    fun resolveTypeIcon(typeName: String?, singleListener: KeyWordListener<Int>) {
        if (typeName.isNullOrBlank()) {
            return
        }
        // The mapping runs on a new thread and the result arrives on the main thread, by which
        // time the presenter may be detached, so the isAttached check drops late results; a 0 icon
        // is never passed on.
        val disposable = Flowable.just(typeName).map(TypeIconMapper).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe { icon ->
            if (!isAttached) return@subscribe
            if (icon != 0) {
                singleListener.accept(icon)
            }
        }
        addDisposable(disposable)
    }

    private object TypeIconMapper : Function<String, Int> {
        override fun apply(t: String): Int {
            // Exact string match on the type name; any name not listed, including one with extra
            // spaces, falls back to the same icon as 绘画.
            return when (t) {
                "二次元" -> R.mipmap.d_erciyuan
                "健身" -> R.mipmap.d_jiansheng
                "动漫" -> R.mipmap.d_dongman
                "手作" -> R.mipmap.d_souzuo
                "摄影" -> R.mipmap.d_seyan
                "时尚" -> R.mipmap.d_shishang
                "旅游" -> R.mipmap.d_lvyou
                "汉服" -> R.mipmap.d_hanfu
                "游戏" -> R.mipmap.d_youxi
                "生活" -> R.mipmap.d_shenghuo
                "绘画" -> R.mipmap.d_huihua
                "美妆" -> R.mipmap.d_meizuan
                "美食" -> R.mipmap.d_meishi
                "艺术" -> R.mipmap.d_yishu
                "运动" -> R.mipmap.d_yundong
                "音乐" -> R.mipmap.d_yinyue
                else -> R.mipmap.d_huihua
            }
        }
    }

    fun uploadAvatar(picPath: String, nickname: String, list: ArrayList<Tags>?) {
        if (!checkNetwork()) {
            return
        }
        ForumApi.uploadPic(getContext(), picPath, object : ResultCallback<String> {
            override fun callBack(status: Int, data: String?) {
                handleLoginExpired(status)
                // On a non-1 status the chain stops without saving or a toast; a null upload
                // result is saved as an empty headPic.
                if (status == 1) {
                    saveProfile(data ?: "", nickname, list)
                }
            }
        })
    }

    fun saveProfile(headPic: String, nickname: String, list: ArrayList<Tags>?) {
        if (!checkNetwork()) {
            return
        }
        // Only selected tags with a non-null id are sent, e.g. three selected tags where one has a
        // null id send two ids, and a null list sends an empty tagIds.
        val tagIds = ArrayList<Int>()
        if (list != null) {
            for (tags in list) {
                if (tags.selected) {
                    tags.id?.let { tagIds.add(it) }
                }
            }
        }
        val body = DataBody().add("headPic", headPic).add("name", nickname).add("tagIds", tagIds).add("id", userId)
        RxRequest<BaseData<UserInfo>>().execute(ApiManager.instance.api.completeUserInfo(body), object : ApiObserver<BaseData<UserInfo>>() {
            override fun onNext(result: BaseData<UserInfo>) {
                if (result.status == 1) {
                    result.data?.let { finishProfile(it) }
                } else {
                    showToast(result.msg ?: "")
                }
            }
        })
    }

    fun finishProfile(userInfo: UserInfo) {
        // The Boolean only seeds the Flowable; UserInfoCacher ignores it, and completeInfo is
        // called only after the session fields are written.
        val disposable = Flowable.just(false).map(UserInfoCacher(userInfo)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe { _ -> mView?.completeInfo() }
        addDisposable(disposable)
    }

    private class UserInfoCacher(private val userInfo: UserInfo) : Function<Boolean, Unit> {
        override fun apply(t: Boolean) {
            UserSession.headPic = userInfo.headPic
            UserSession.account = userInfo.name
        }
    }
}
