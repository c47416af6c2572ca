package com.talletor.ipole.ui.main

import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.CheckBox
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.RecommendUser
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.presenter.RecommendPresenter
import com.talletor.ipole.ui.main.home.RecommendUserView
import kotlinx.android.synthetic.main.activity_more_user.*

/**
 * All recommended users (the home feed's "view all"): tap a user for the profile, follow or
 * unfollow from the row.
 */
class MoreUserActivity : BaseActivity<RecommendUserView, RecommendPresenter>(), RecommendUserView {

    private val users = ArrayList<RecommendUser>()
    private var recyAdapter: BaseRecyAdapter<RecommendUser>? = null

    override fun layoutResID(): Int = R.layout.activity_more_user

    override fun loadPresenter(): RecommendPresenter = RecommendPresenter()

    override fun initView() {
        tvBarTitle.text = getString(R.string.recommended_user)
        // The whole list comes in one answer, so there is nothing to load more.
        refreshLayout.isLoadMoreEnabled = false
    }

    override fun initData() {
        mPresenter?.loadRecommendUsers(true)
    }

    override fun initListener() {
        tvBack.setOnClickListener(this)
        refreshLayout.setOnRefreshListener { mPresenter?.loadRecommendUsers(false) }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.tvBack) finish()
    }

    override fun requestFinish() {
        refreshLayout.isRefreshing = false
    }

    override fun recommendUser(users: List<RecommendUser>?) {
        this.users.clear()
        users?.let { this.users.addAll(it) }
        relEmpty.visibility = if (this.users.isEmpty()) View.VISIBLE else View.GONE
        if (recyAdapter == null) createAdapter() else recyAdapter?.notifyDataSetChanged()
    }

    private fun createAdapter() {
        val adapter = object : BaseRecyAdapter<RecommendUser>(getContext0(), users) {
            override fun getLayoutViewId(viewType: Int): Int = R.layout.item_more_user

            override fun convert(holder: BaseViewHolder, item: RecommendUser, position: Int) {
                val followed = item.hasFollowed ?: false
                holder.setText(R.id.tvName, item.userName.orEmpty())
                holder.setText(R.id.tvDesc, item.desc.orEmpty())
                holder.setImage(context, AppConfig.toSafeString(item.headPic), R.mipmap.icon_head_max, R.id.ivHeader)
                holder.setChecked(R.id.cbFollow, followed)
                holder.setText(R.id.cbFollow, getString(if (followed) R.string.has_been_concerned else R.string.follow_info))
            }
        }
        adapter.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
            override fun onItemChildClick(view: View, position: Int) {
                val user = users[position]
                when (view.id) {
                    R.id.llUser -> mPresenter?.toUserDetail(user.userId ?: 0, user.authorId ?: 0)
                    R.id.cbFollow -> follow(view as CheckBox, user, position)
                }
            }
        }, R.id.llUser, R.id.cbFollow)
        swipe_target.layoutManager = LinearLayoutManager(getContext0())
        swipe_target.adapter = adapter
        recyAdapter = adapter
    }

    /** The box is already toggled to the wanted state; any answer but 1 turns it back. */
    private fun follow(box: CheckBox, user: RecommendUser, position: Int) {
        val follow = box.isChecked
        mPresenter?.followUser(user.userId ?: 0, "user", follow, object : ResultCallback<String> {
            override fun callBack(code: Int, data: String?) {
                user.hasFollowed = if (code == 1) follow else !follow
                recyAdapter?.notifyItemChanged(position)
            }
        })
    }
}
