/*
 * Loads hot tags, searches tags by keyword, creates tags, and updates selection state inside lists
 * owned by the caller. Network calls go through RxRequest with an ApiObserver, pass each status to
 * handleLoginExpired, and then update the view or a callback. List changes run TagDeselectEmitter
 * or TagToggleEmitter on the io scheduler. Their codes are delivered on the main thread, where
 * they trigger view refreshes. Each such subscription is registered with addDisposable.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.R
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.DataBody
import com.talletor.ipole.bean.KeyTags
import com.talletor.ipole.bean.SearchKeyBean
import com.talletor.ipole.bean.TagResultBean
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.tags.contract.TagListView

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TagsPresenter : BasePresenter<TagListView>() {


    fun loadTags(showLoading: Boolean) {
        if (!checkNetwork()) return

        val request = ApiManager.instance.api.getHotTags()
        // Only onNext is overridden, so failures fall to ApiObserver's own onError.
        RxRequest<Any>().execute(request, object : ApiObserver<Any>(getContext(), showLoading, mView) {
            override fun onNext(data: Any) {
                val bean = data as BaseData<TagResultBean>
                handleLoginExpired(bean.status)
                if (bean.status == 1) {
                    mView?.listTags(bean.data)
                }
            }

        })
    }


    fun searchTags(query: String?, callback: ResultCallback<List<KeyTags>?>?) {
        // A null or empty query returns without calling callback.
        if (query.isNullOrEmpty()) {
            return
        }
        if (!checkNetwork()) return

        // The arguments are fixed: search type "tag", page 1, size 6.
        val request = ApiManager.instance.api.searchByType(query, "tag", 1, 6)
        RxRequest<Any>().execute(request, object : ApiObserver<Any>() {
            override fun onNext(data: Any) {
                val bean = data as BaseData<SearchKeyBean>
                // Unlike the other handlers here, this one also runs ApiObserver's onNext before
                // handling the status.
                super.onNext(bean)

                handleLoginExpired(bean.status)
                if (isAttached) {
                    // The callback gets every status, not just 1, together with the tags from
                    // data, which are null when data is null.
                    callback?.callBack(bean.status, bean.data?.tags)
                }

            }

            override fun onError(t: Throwable) {}
        })
    }


    fun addTag(query: String?, tags: ArrayList<Tags>?, heroType: Int, singleListener: KeyWordListener<Int>) {

        // Neither this early return nor the duplicate one below calls singleListener.
        if (query.isNullOrEmpty()) {
            showToast(R.string.please_enter_a_tag_name)
            return
        }

        // Names are compared with ==, so only an exact, case-sensitive match counts as already
        // added; a null tags list skips the check.
        val filter = tags?.filter {
            it.name == query
        }

        if (!filter.isNullOrEmpty()) {
            showToast(R.string.label_added)
            return
        }

        if (!checkNetwork()) return

        // The body sends the name, role 1, the hero type and the presenter's userId.
        val dBody = DataBody().add("name", query).add("role", 1).add("type", heroType).add("userId", userId)
        RxRequest<Any>().execute(ApiManager.instance.api.addTag(dBody), object : ApiObserver<Any>(getContext(), true) {
            override fun onNext(o: Any) {
                val bean = o as BaseData<Tags>
                handleLoginExpired(bean.status)
                val data = bean.data
                // Statuses 1 and 0 both append the returned tag, marked selected, to the caller's
                // list and refresh the selected tags. Only status 1 shows the success toast. Any
                // other status shows the server message, or an empty string when msg is null.
                if (bean.status == 1) {
                    data?.let {
                        it.selected = true
                        tags?.add(it)
                        mView?.setTagsSelected()
                    }

                    showToast(R.string.added_successfully)
                } else if (bean.status == 0) {
                    data?.let {
                        it.selected = true
                        tags?.add(it)
                        mView?.setTagsSelected()
                    }

                } else {
                    showToast(bean.msg ?: "")
                }
                // singleListener receives 1 when the tag was added (status 1 or 0) and the status
                // otherwise, while the view is attached.
                if (isAttached) {
                    singleListener.accept(if (bean.status == 0) 1 else bean.status)
                }
            }
        })
    }


    fun deselectTag(selectedTags: ArrayList<Tags>?, tagsHot: ArrayList<Tags>?,
                    tags: ArrayList<Tags>?, data: Tags) {

        // The call reorders the arguments to match the emitter's constructor, which takes tags
        // first. Codes map to view refreshes: 1 refreshes selected tags, 2 refreshes the tag list
        // and 3 refreshes the hot list. Duplicate matches repeat the same refresh.
        addDisposable(
                Flowable.create(TagDeselectEmitter(tags, data, selectedTags, tagsHot), BackpressureStrategy.BUFFER)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            if (it == 1) {
                                mView?.setTagsSelected()
                            }
                            if (it == 2) {
                                mView?.setTags()
                            }

                            if (it == 3) {
                                mView?.setHots()

                            }
                        })
        )

    }


    fun toggleTag(tags: ArrayList<Tags>?, data: Tags) {
        addDisposable(
                Flowable.create(TagToggleEmitter(tags, data), BackpressureStrategy.BUFFER)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // Every emission refreshes the selected tags; when the list is not
                            // changed, nothing is emitted and no refresh happens.
                            mView?.setTagsSelected()
                        })
        )
    }
}
