/*
 * Shows a user's profile page: the presenter loads the user info and hands it back through
 * userHomePage, which fills in the name, avatar, counts, description and tags. It also stores the
 * user and author ids that the click handlers later pass on. Pull-to-refresh reloads through the
 * same presenter call, and requestFinish ends the spinner. While the refresh header is pulled, the
 * header image stretches by the pull offset. EventBus events carrying either of two refresh
 * strings repeat the initial load.
 */
package com.talletor.ipole.ui.userinfo

import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.bean.UserInfoBean
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.presenter.UserEditPresenter
import com.talletor.ipole.ui.set.SetOptionsActivity
import com.talletor.ipole.ui.shop.FanActivity
import com.talletor.ipole.ui.shop.FollowActivity
import com.talletor.ipole.ui.tags.TagDetailActivity
import com.talletor.ipole.ui.userinfo.view.UserHomePageView
import com.talletor.ipole.utils.GlideUtils
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.widget.refresh.TwitterRefreshHeaderView
import kotlinx.android.synthetic.main.activity_user.*
import org.greenrobot.eventbus.Subscribe

class UserActivity : BaseActivity<UserHomePageView, UserEditPresenter>(), UserHomePageView {

    private var userInfo: UserInfoBean? = null
    /**
     * Both ids start at 0 and are overwritten by userHomePage, possibly with null. Clicks made
     * before the first load send 0.
     */
    private var userId: Int? = 0
    private var authorId: Int? = 0

    override fun loadPresenter(): UserEditPresenter {
        return UserEditPresenter()
    }

    override fun translucentStatusBar(): Boolean {
        barBlack = false
        return true
    }

    override fun layoutResID(): Int {
        return R.layout.activity_user
    }

    override fun registerEventBus(): Boolean {
        return true
    }

    override fun initView() {
        refreshLayout.setLoadMoreEnabled(false)
    }

    override fun initData() {
        // The first load passes true, while pull-to-refresh passes false.
        mPresenter?.loadUserInfo(true)
    }

    override fun initListener() {
        tvBack.setOnClickListener(this)
        tvRight.setOnClickListener(this)
        tvCart.setOnClickListener(this)
        tvCollect.setOnClickListener(this)
        tvFootprint.setOnClickListener(this)
        llPostNum.setOnClickListener(this)
        llFan.setOnClickListener(this)
        llFollow.setOnClickListener(this)
        cbEditProfile.setOnClickListener(this)
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                mPresenter?.loadUserInfo(false)
            }

        })

        // Stretch the header image while the refresh header is pulled down
        val params = imgPic.layoutParams
        // The height is captured once, so each offset is added to the original height rather than
        // piling up. For example, a base of 200 with an offset of 50 gives 250, and an offset of 0
        // restores 200.
        val baseHeight = params.height
        refreshLayout.findViewById<TwitterRefreshHeaderView>(R.id.swipe_refresh_header).setMoveListener(object : KeyWordListener<Any> {
            override fun accept(t: Any) {
                // The offset arrives untyped and is cast to Number, so any other payload throws
                // ClassCastException.
                val offset = (t as Number).toInt()
                updateHeaderHeight(offset)
            }

            fun updateHeaderHeight(absOffset: Int) {
                params.height = baseHeight + absOffset
                // Assigning layoutParams again is what makes the view lay out with the new height;
                // changing params alone would not apply it.
                findViewById<ImageView>(R.id.imgPic).layoutParams = params
            }

        })
    }

    override fun requestFinish() {
        // This clears both the refreshing and the loading-more states, although load-more is
        // disabled in initView.
        refreshLayout?.isRefreshing = false
        refreshLayout?.isLoadingMore = false
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.tvBack -> {
                finish()
            }
            R.id.tvRight -> {
                startActivity(Intent(getContext0(), SetOptionsActivity::class.java))
            }
            R.id.tvCart -> {
                mPresenter?.showWorkingToast()
            }
            R.id.tvCollect -> {
                startActivity(Intent(getContext0(), CollectActivity::class.java))
            }
            R.id.tvFootprint -> {
                mPresenter?.showWorkingToast()
            }
            R.id.llPostNum -> {
                toUserInfo()
            }
            R.id.llFan -> {
                val intent = Intent(getActivity0(), FanActivity::class.java)
                intent.putExtra("targetType", "user")
                intent.putExtra("targetId", userId)
                startActivity(intent)
            }
            R.id.llFollow -> {
                val intent = Intent(getActivity0(), FollowActivity::class.java)
                intent.putExtra("userId", userId)
                startActivity(intent)
            }
            R.id.cbEditProfile -> {
                // The edit screen opens only after a profile has loaded; before that the click is
                // ignored.
                if(userInfo  != null) {
                    val intent = Intent(getActivity0(), UserUpdateActivity::class.java)
                    intent.putExtra("userInfo", userInfo)
                    startActivity(intent)
                }
            }
        }
    }

    private fun toUserInfo(){
        // Null ids are sent as 0.
        mPresenter?.toUserDetail(userId ?: 0, authorId ?: 0)
    }

    override fun userHomePage(userInfo: UserInfoBean?) {
        // A null result leaves the previous display and the stored ids untouched.
        if (userInfo == null){
            return
        }
        this.userInfo = userInfo
        val headPic = userInfo.user?.headPic ?: ""
        val tags = userInfo.tags
        // If user is null, both ids become null here and later fall back to 0 or are sent as null
        // extras.
        userId = userInfo.user?.id
        authorId = userInfo.user?.authorId
        val desc = userInfo.user?.description ?: ""
        val url = userInfo.user?.url ?: ""

        tvUserName.text = userInfo.user?.name ?: ""
        GlideUtils.loadImageWithPlaceholder(getContext0(), headPic, R.mipmap.header, pImgHeader)
        tvPostNum.text = userInfo.postNum?.toString() ?: "0"
        tvFan.text = userInfo.fansNum?.toString() ?: "0"
        tvFollow.text = userInfo.iFollows?.toString() ?: "0"
        tvWbConnect.text = url
        // The empty placeholder shows only when the description, url and tags are all empty. If
        // only tags exist, tvDesc is shown with empty text.
        if (desc.isEmpty() && url.isEmpty() && (tags == null || tags.isEmpty())) {
            tvDesc.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
        } else {
            tvDesc.text = desc
            tvDesc.visibility = View.VISIBLE
            tvEmpty.visibility = View.GONE
        }

        stvTagsSelected.setTagData(tags, false, object : ResultCallback<Any> {
            override fun callBack(tagId: Int, tag: Any?) {
                // The cast assumes every tag item is a Tags; any other type throws
                // ClassCastException.
                openTagDetail(tagId, tag as Tags)
            }

            private fun openTagDetail(tagId: Int, tag: Tags) {
                // Tag ids of zero or less do not open the detail screen.
                if (tagId > 0){
                    val intent = Intent(getContext0(), TagDetailActivity::class.java)
                    intent.putExtra("tagId", tagId)
                    startActivity(intent)
                }
            }

        })
    }

    @Subscribe
    fun eventRefresh(info: EventRefresh) {
        // Only these two refresh strings trigger a reload, and it repeats the initial load with
        // true rather than the pull-to-refresh path.
        if (info.refresh == "refreshUserInfo" || info.refresh == "refreshPost"){
            Logger.error("refreshUserInfo", info.name)
            initData()
        }
    }

}
