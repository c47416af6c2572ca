/*
 * Shows keyword search results for the tag screen by writing straight into the activity's shared
 * state (searchTags, searchTagsAdapter, llSearch, rvSearchList, etKeyWords). The first non-empty
 * result creates the adapter, its click handler and the list layout, and later results only
 * refresh that same adapter. Picking a result sets selectTag before it fills the input, so the
 * activity's text watcher sees matching text and hides the panel instead of searching again.
 */
package com.talletor.ipole.ui.tags

import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.KeyTags
import com.talletor.ipole.listener.ResultCallback
import kotlinx.android.synthetic.main.activity_tag_select.*

class SearchResultCallback internal constructor(private val activity: TagSelectActivity) : ResultCallback<List<KeyTags>?> {

    // The result code is ignored, and only the list decides what is shown.
    override fun callBack(code: Int, data: List<KeyTags>?) {
        showSearchResults(code, data)
    }

    // A null or empty result hides the search panel and leaves the earlier list contents in place.
    fun showSearchResults(code: Int, searchTags: List<KeyTags>?) {
        if (searchTags != null && searchTags.isNotEmpty()) {
            activity.llSearch.visibility = View.VISIBLE
            // The list is cleared and refilled rather than replaced, because the adapter keeps a
            // reference to this same instance and notifyDataSetChanged only sees changes made to
            // it.
            activity.searchTags.clear()
            activity.searchTags.addAll(searchTags)
            if (activity.searchTagsAdapter == null) {
                activity.searchTagsAdapter = object : BaseRecyAdapter<KeyTags>(activity.getContext0(), activity.searchTags) {
                    override fun convert(viewHolder: BaseViewHolder, entity: KeyTags, position: Int) {
                        var stringBuilder = StringBuilder()
                        // A tag with a null name shows as just "#".
                        stringBuilder.append("#").append(entity.name ?: "")
                        viewHolder.setText(R.id.tvTagName, stringBuilder.toString())
                    }

                    override fun getLayoutViewId(viewType: Int): Int {
                        return R.layout.item_show_tag2
                    }
                }
                activity.searchTagsAdapter?.setOnRecyclerViewItemClickListener(object : BaseRecyAdapter.OnItemClickListener {
                    override fun onItemClick(v: View, position: Int) {
                        if (activity.searchTags.isNotEmpty()) {
                            // selectTag must be set before setText, because setText fires the text
                            // watcher, which only skips a new search when the text equals
                            // selectTag.
                            activity.selectTag = activity.searchTags[position].name
                            activity.hideSearch()
                            activity.etKeyWords.setText(activity.selectTag ?: "")
                            // Moves the cursor to the end of the filled-in name.
                            activity.etKeyWords.setSelection(activity.etKeyWords.text.length)
                            activity.hideSoftKeyboard()
                        }
                    }
                })
                val layoutManager = LinearLayoutManager(activity.getContext0())
                layoutManager.orientation = LinearLayoutManager.VERTICAL
                activity.rvSearchList.layoutManager = layoutManager
                // The list cannot take focus, so it does not steal it from etKeyWords.
                activity.rvSearchList.isFocusable = false
                activity.rvSearchList.isFocusableInTouchMode = false
                activity.rvSearchList.setHasFixedSize(true)
                activity.rvSearchList.adapter = activity.searchTagsAdapter
            } else {
                activity.searchTagsAdapter?.notifyDataSetChanged()
            }
        } else {
            activity.hideSearch()
        }
    }
}
