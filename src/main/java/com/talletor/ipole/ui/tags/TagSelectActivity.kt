/*
 * Lets the user choose up to 13 tags from two lists (all tags and hot tags), search tags while
 * typing, add custom tags inline or through a dialog, and return the chosen tags to the caller.
 * Loading runs as a loop: getData records pullDown and asks the presenter, the presenter calls
 * back listTags, and listTags resets the lists or appends to them, marks the chosen entries by id
 * and redraws both views. Tag clicks go to the presenter's toggleTag or deselectTag along with the
 * shared lists. tagsSelected is created lazily by createTagsSelected before any presenter call
 * that needs it, and Save sends it back with result code 1.
 */
package com.talletor.ipole.ui.tags

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.bean.KeyTags
import com.talletor.ipole.bean.TagResultBean
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.presenter.TagsPresenter
import com.talletor.ipole.ui.tags.contract.TagListView
import com.talletor.ipole.utils.DialogBuilder
import com.talletor.ipole.widget.ext.EditTextExt
import kotlinx.android.synthetic.main.activity_tag_select.*

class TagSelectActivity : BaseActivity<TagListView, TagsPresenter>(), TagListView {
    // Only resetTags creates this list, so an append is a no-op until a pull-down load has run;
    // the same holds for hots.
    private var tags: ArrayList<Tags>? = null
    private var hots: ArrayList<Tags>? = null
    private var tagsSelected: ArrayList<Tags>? = null
    // Remembers whether the pending load is a pull-down, so listTags knows whether to clear the
    // lists before appending.
    private var pullDown = false
    // The dialog layout is inflated once and reused each time the dialog opens.
    private var view: View? = null
    // Stays 1 and is passed unchanged to every addTag call.
    private var flagType = 1

    // The name last picked from search results; while the input equals it, typing does not start a
    // search.
    var selectTag: String? = ""
    var searchTags = ArrayList<KeyTags>()
    var searchTagsAdapter: BaseRecyAdapter<KeyTags>? = null

    override fun loadPresenter(): TagsPresenter {
        return TagsPresenter()
    }

    override fun initView() {
        // Load-more is off here, although initListener still registers a handler for it.
        refreshLayout.isLoadMoreEnabled = false
        tvBarTitle.text = getString(R.string.select_label)
        tvRight.text = getString(R.string.save_title)

        // Tags chosen earlier by the caller; the selected list is only created and drawn when at
        // least one arrives.
        intent?.getParcelableArrayListExtra<Tags>("tagsSelected")?.let {
            if (!it.isEmpty()) {
                createTagsSelected()
                tagsSelected?.addAll(it)
                setTagsSelected()
            }
        }
        EditTextExt.setEditTextInhibitInputSpace(etKeyWords, getString(R.string.not_input_info), true)

        etKeyWords.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Caps input at 20 characters, so pasting 25 deletes positions 20 to 25 and shows
                // a toast.
                var editCount = 20
                val originalCount = s?.length ?: 0
                if (originalCount > editCount) {
                    s?.delete(editCount, originalCount)
                    showToast(getString(R.string.most_tags))
                }

                // Empty text, or text equal to the tag just picked, hides the panel instead of
                // searching.
                if (s != null && s.isNotEmpty() && selectTag != s.toString()) {
                    searchTags(s.toString())
                } else {
                    hideSearch()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun searchTags(keyword: String) {
        // Every qualifying text change sends a request with a new callback, and each result
        // overwrites the shared search list.
        mPresenter?.searchTags(keyword, SearchResultCallback(this))
    }

    fun hideSearch() {
        llSearch.visibility = View.GONE
    }

    override fun initData() {
        // A pull-down load, so the first response creates the lists; isLoading true is passed on
        // to the presenter.
        getData(true, true)
    }

    override fun initListener() {
        tvBack.setOnClickListener(this)
        tvRight.setOnClickListener(this)
        cbDelete.setOnClickListener(this)
        tvSubmit.setOnClickListener(this)
        vBackGroup.setOnClickListener(this)
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                // Refresh reloads from scratch with isLoading false, and load-more appends.
                getData(true, false)
            }
        })
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                getData(false, false)
            }
        })

    }

    // Stops both indicators whichever kind of request has finished.
    override fun requestFinish() {
        refreshLayout?.setRefreshing(false)
        refreshLayout?.setLoadingMore(false)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.vBackGroup -> {
                hideSoftKeyboard()
                hideSearch()
            }
            R.id.tvRight -> {
                val intent = Intent()
                intent.putExtra("tagsSelected", tagsSelected)
                // Returns the chosen tags under "tagsSelected", which can be null if nothing was
                // ever chosen or passed in.
                setResult(1, intent)
                finish()
            }
            R.id.tvBack -> finish()
            R.id.cbDelete -> {
                // Clearing the text fires the watcher, which then hides the search panel.
                etKeyWords.text.clear()
            }
            R.id.tvSubmit -> {
                val label = etKeyWords.text.toString().trim()
                createTagsSelected()
                // After any reply the whole list reloads as a pull-down, and only code 1 clears
                // the input.
                mPresenter?.addTag(label, tagsSelected, flagType, object : KeyWordListener<Int> { override fun accept(code: Int) {
                    initData()
                    if (code == 1) {
                        etKeyWords.text.clear()
                    }
                } })
            }
            R.id.llCustomLabel -> {
                if (view == null) {
                    view = LayoutInflater.from(getContext0()).inflate(R.layout.dialog_add_tag, llParent, false)
                }

                val tvSubmit = view?.findViewById(R.id.tvSubmit) as? TextView
                // The dialog's submit button starts dimmed until the new-tag field has text.
                tvSubmit?.alpha = 0.4f

                var etNewTag = view?.findViewById(R.id.etNewTag) as? EditText
                etNewTag?.let {

                    EditTextExt.setEditTextInhibitInputSpace(etNewTag, getString(R.string.not_input_info), true)
                    etNewTag.addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {
                            // An empty field dims the submit button and makes it unclickable, and
                            // any text restores it; the same 20-character cap as the main input
                            // then applies.
                            var editCount = s?.length ?: 0
                            if (editCount == 0) {
                                tvSubmit?.alpha = 0.4f
                                tvSubmit?.isClickable = false
                            } else {
                                tvSubmit?.alpha = 1f
                                tvSubmit?.isClickable = true
                            }
                            var maxCount = 20
                            if (editCount > maxCount) {
                                s?.delete(maxCount, editCount)
                                showToast(getString(R.string.most_tags))
                            }
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        }
                    })
                }
                // A fixed-size dialog that tapping outside cannot close; clicks on the two cancel
                // ids and submit are sent to the listener below.
                DialogBuilder(getContext0())
                        .setContentView(view!!)
                        .setSize(R.dimen.dp293, R.dimen.dp235)
                        .setDimAmount(0.5f)
                        .setCancelable(false)
                        .setClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                when (v.id) {
                                    R.id.tvSubmit -> {
                                        val label = etNewTag?.text.toString().trim()
                                        createTagsSelected()
                                        // Mirrors the inline submit: reload everything, and clear
                                        // the field only on code 1.
                                        mPresenter?.addTag(label, tagsSelected, flagType, object : KeyWordListener<Int> { override fun accept(code: Int) {
                                            initData()
                                            if (code == 1) {
                                                etNewTag?.text?.clear()
                                            }
                                        } })
                                    }
                                    R.id.cbCancel -> {
                                    }
                                    R.id.tvCancel -> {
                                    }
                                }
                            }
                        }, R.id.cbCancel, R.id.tvCancel, R.id.tvSubmit)
                        .show()
            }
        }
    }

    private fun getData(pullDown: Boolean, isLoading: Boolean) {
        // Must be stored before the request, because listTags reads it when the presenter answers.
        this.pullDown = pullDown
        mPresenter?.loadTags(isLoading)
    }

    override fun listTags(bean: TagResultBean?) {
        // A null response leaves the current lists and views unchanged.
        if (bean == null) {
            return
        }
        // On a pull-down the lists are cleared (or first created) before the new page is appended;
        // otherwise the page is added to what is already there.
        if (pullDown) {
            resetTags()
            resetHots()
        }
        tags?.addAll(bean.tags)
        hots?.addAll(bean.hots)
        try {
            // Marks every loaded tag or hot tag whose id matches a chosen tag, so the views draw
            // them as chosen after each load.
            tagsSelected?.let { tagsSelected ->
                tagsSelected.forEach { tagSelected ->
                    tags?.forEach { tag ->
                        if (tagSelected.id == tag.id) {
                            tag.selected = true
                        }
                    }
                    hots?.forEach { hot ->
                        if (tagSelected.id == hot.id) {
                            hot.selected = true
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Both views are redrawn from the updated lists.
        setTags()
        setHots()
    }

    private fun resetTags() {
        if (tags == null) {
            tags = ArrayList<Tags>()
        } else {
            tags?.clear()
        }
    }

    private fun resetHots() {
        if (hots == null) {
            hots = ArrayList<Tags>()
        } else {
            hots?.clear()
        }
    }

    override fun setTags() {
        stvTags.setTagData(tags, false, object : ResultCallback<Tags> {
            override fun callBack(code: Int, data: Tags?) {
                // A callback with null data is ignored.
                onTagClicked(data ?: return)
            }
        })
    }

    private fun onTagClicked(tag: Tags) {
        hideSoftKeyboard()
        createTagsSelected()
        // With 13 or more chosen, a click goes to deselectTag instead of toggleTag and a limit
        // toast appears.
        if ((tagsSelected?.size ?: 0) >= 13) {
            mPresenter?.deselectTag(tags, hots, tagsSelected, tag)
            showToast(getString(R.string.most_item))
        } else {
            mPresenter?.toggleTag(tagsSelected, tag)
        }
    }

    override fun setHots() {
        stvHots.setTagData(hots, false, object : ResultCallback<Tags> {
            override fun callBack(code: Int, data: Tags?) {
                onTagClicked(data ?: return)
            }
        })
    }

    override fun setTagsSelected() {
        // Shows the chosen count against 13, and a null list shows as 0.
        showCount(tagsSelected?.size, 13)
        stvTagsSelected.setTagData(tagsSelected, true, object : ResultCallback<Tags> {
            override fun callBack(code: Int, data: Tags?) {
                onSelectedTagClicked(data ?: return)
            }
        })
    }

    private fun onSelectedTagClicked(tag: Tags) {
        hideSoftKeyboard()
        // All three lists go to the presenter along with the tapped tag.
        mPresenter?.deselectTag(tags, hots, tagsSelected, tag)
    }

    private fun createTagsSelected() {
        if (tagsSelected == null) {
            tagsSelected = ArrayList<Tags>()
        }
    }

    private fun showCount(count: Int?, maxCount: Int) {
        val stringBuilder = StringBuilder()
        // Builds text like "5/13" from a count of 5 and a maximum of 13.
        stringBuilder.append("${count ?: 0}").append("/").append("$maxCount")
        tvCount.text = stringBuilder.toString()
    }

    override fun layoutResID(): Int {
        return R.layout.activity_tag_select
    }
}
