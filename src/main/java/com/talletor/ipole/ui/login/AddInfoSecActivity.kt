/*
 * Collects the tags a user picks to finish their profile, then submits them with the nickname and
 * avatar that arrive in the intent. initView reads the extras and sets the complete button's
 * state, and initData asks the presenter for the first page of tags. listTags receives each page
 * into the shared datas list and builds or refreshes the adapter. Tapping a tag flips its selected
 * flag and rechecks whether at least five tags are chosen and both strings are non-empty. When
 * completeInfo is called, it opens MainActivity unless closeDirectly was set, then finishes.
 */
package com.talletor.ipole.ui.login

import android.content.Intent
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.presenter.ProfileEditPresenter
import com.talletor.ipole.ui.login.contract.CompleteInfoView
import com.talletor.ipole.ui.main.MainActivity
import com.talletor.ipole.utils.ToastHelper
import kotlinx.android.synthetic.main.activity_add_info_sec.*

/**
 * 完善资料：选择至少 5 个标签
 */
class AddInfoSecActivity : BaseActivity<CompleteInfoView, ProfileEditPresenter>(), CompleteInfoView {
    private var amount: Double = 0.0
    override fun loadPresenter(): ProfileEditPresenter? {
        return ProfileEditPresenter()
    }

    // Only assigned from getBooleanExtra, and completeInfo tests it with != true, so false and
    // null both lead to MainActivity.
    private var closeDirectly: Boolean?=false

    // initView assigns both, falling back to an empty string, before isEnableRegistered reads
    // them; reading them earlier would throw UninitializedPropertyAccessException.
    private lateinit var nickname: String
    private lateinit var headPic: String

    private var datas: ArrayList<Tags>? = null
    private var recyAdapter: BaseRecyAdapter<Tags>? = null


    // Counts selected tags, treating a null list as 0; for example, 4 selected tags with a
    // nickname and avatar still leave the button disabled.
    private fun isEnableRegistered() {
        val selectP = datas?.filter { it.selected }?.size ?: 0
        val enable = selectP >= 5
        val canSubmit = (nickname.isNotEmpty() && headPic.isNotEmpty() && enable)
        // Sets both selected and enabled so the button's look matches whether it can be pressed.
        tvComplete.isSelected = canSubmit
        tvComplete.isEnabled = canSubmit
    }

    override fun initView() {
        amount = intent.getDoubleExtra("amount", 0.0)
        closeDirectly = intent.getBooleanExtra("closeDirectly", false)
        nickname = intent.getStringExtra("nickname") ?: ""
        headPic = intent.getStringExtra("headPic") ?: ""
        // Runs before any tags load, so the button starts disabled.
        isEnableRegistered()
    }

    override fun initData() {
        getData(pullDown = true, first = true)
    }

    override fun layoutResID(): Int {
        return R.layout.activity_add_info_sec
    }


    override fun initListener() {
        tvBack.setOnClickListener(this)
        tvComplete.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvBack -> {
                this.finish()
            }

            R.id.tvComplete -> {
                // This check looks only at the tag count; the nickname and avatar are checked only
                // through the button's enabled state.
                val selectP = datas?.filter { it.selected }?.size ?: 0
                if (selectP < 5) {
                    showToast(getString(R.string.choose_at_least_5))
                } else {
                    // Passes the whole list, including unselected tags.
                    mPresenter?.uploadAvatar(headPic, nickname,datas)
                }
            }
        }
    }

    // pullDown records whether the latest request was a refresh so listTags knows to clear; page
    // is the next page to request.
    private var pullDown = false
    private var page = 1

    private fun getData(pullDown: Boolean, first: Boolean) {
        this.pullDown = pullDown
        // A refresh restarts at 1; otherwise the page that listTags already advanced is kept.
        page = if (pullDown) 1 else page
        mPresenter?.loadTags(page, first)
    }

    override fun listTags(tags: List<Tags>?) {
        // Clearing waits for the response, so old tags stay shown until new ones arrive; because
        // datas starts null, only a refresh creates the list that later pages are added to.
        if (pullDown) {
            resetData()
        }
        if (tags != null && tags.isNotEmpty()) {
            // Advances only on a non-empty page, so after page 1 loads the next request asks for
            // page 2.
            page++
            datas?.addAll(tags)
        } else if (page > 1) {
            // An empty first page shows nothing; an empty later page shows the no-more toast.
            ToastHelper.showMoreToast(getString(R.string.pushmsg_center_no_more_msg))
        }
        prodAdapter()
    }

    private fun prodAdapter() {
        // The adapter is built once, the first time data exists; an empty first result leaves it
        // null until a non-empty page arrives, and later calls just notify.
        if (recyAdapter == null && datas != null && datas!!.isNotEmpty()) {
            recyAdapter = object : BaseRecyAdapter<Tags>(getContext0(), datas) {
                override fun convert(holder: BaseViewHolder, item: Tags, position: Int) {
                    val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // 第一列按行错开，其余统一边距
                    if (position < 5) {
                        // Since position is below 5 here, position % 5 equals position: items 0, 2
                        // and 4 get a 130dp start margin, and items 1 and 3 get 16dp.
                        when (position % 5) {
                            0, 2, 4 -> {
                                params.marginStart = getDimen_(R.dimen.dp130).toInt()
                                params.marginEnd = getDimen_(R.dimen.dp8).toInt()
                            }
                            1, 3 -> {
                                params.marginStart = getDimen_(R.dimen.dp16).toInt()
                                params.marginEnd = getDimen_(R.dimen.dp8).toInt()
                            }
                        }
                    } else {
                        params.marginStart = getDimen_(R.dimen.dp8).toInt()
                        params.marginEnd = getDimen_(R.dimen.dp8).toInt()
                    }
                    params.bottomMargin = getDimen_(R.dimen.dp16).toInt()
                    holder.getView<RelativeLayout>(R.id.rlTag).layoutParams = params
                    holder.setText(R.id.tvName, item.name ?: "")
                    // A selected tag shows the check mark and an icon that the presenter resolves
                    // from the tag name; an unselected tag shows its headPic image.
                    if (item.selected) {
                        holder.setVisibility(R.id.imgSelect, View.VISIBLE)
                        mPresenter?.resolveTypeIcon(item.name, object : KeyWordListener<Int> {
                            override fun accept(t: Int) {
                                holder.setImage(context, "", t, R.id.imageView)
                            }
                        })
                    } else {
                        holder.setVisibility(R.id.imgSelect, View.GONE)
                        holder.setImage(context, AppConfig.toSafeString(item.headPic), R.id.imageView)
                    }


                }

                override fun getLayoutViewId(viewType: Int): Int {
                    return R.layout.item_add_info
                }
            }
            recyAdapter?.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                override fun onItemChildClick(mView: View, position: Int) {
                    when (mView.id) {
                        R.id.rlTag -> {
                            // Toggles the clicked tag, redraws only that item, then rechecks the
                            // button.
                            datas?.get(position)?.let {
                                it.selected = !it.selected
                                recyAdapter?.notifyItemChanged(position)
                                isEnableRegistered()
                            }

                        }
                    }
                }
            }, R.id.rlTag)
            //2）流式布局
            val layoutmanager = StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.HORIZONTAL)
            swipe_target.setHasFixedSize(true)
            // Five spans in a horizontal staggered grid give five rows that scroll sideways, which
            // matches the position % 5 margin pattern.
            swipe_target.layoutManager = layoutmanager
            swipe_target.isFocusable = false
            swipe_target.isFocusableInTouchMode = false
            swipe_target.adapter = recyAdapter
        } else {
            recyAdapter?.notifyDataSetChanged()
        }
    }

    // Clears the existing list rather than replacing it, so the ArrayList handed to the adapter's
    // constructor stays the same object.
    private fun resetData() {
        if (datas == null) {
            datas = arrayListOf()
        } else {
            datas?.clear()
        }
    }

    override fun completeInfo() {
        // When closeDirectly is true, the activity only finishes and does not open MainActivity.
        if (closeDirectly != true){
            startActivity(Intent(getContext0(), MainActivity::class.java))
        }
        finish()
    }
}
