package com.talletor.ipole.ui.main

import android.content.Intent
import android.graphics.Color
import android.support.v4.app.Fragment
import android.view.View
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.ShowActivityBean
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.presenter.NotificationPresenter
import com.talletor.ipole.ui.message.MessageMainActivity
import com.talletor.ipole.ui.post.PubPostActivity
import com.talletor.ipole.ui.search.SearchKeyWordsActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 主界面: the home, discover and search tabs share one container and are switched with show/hide,
 * so each reloads in onHiddenChanged when shown again. The tab bar also has publish and the own
 * page; the top bar has the search box and the messages entry with its unread dot.
 */
class MainActivity : BaseActivity<BaseView, NotificationPresenter>() {

    private val homeIndexFragment = HomeIndexFragment()
    private val tabs: List<Fragment> = listOf(homeIndexFragment, DiscoverFragment(), SearchFragment())
    private var current: Fragment? = null

    override fun layoutResID(): Int = R.layout.activity_main

    override fun loadPresenter(): NotificationPresenter = NotificationPresenter()

    override fun registerEventBus(): Boolean = true

    override fun initView() {
        showTab(0)
    }

    override fun initData() {
        // The presenter keeps the share activity's state in AppConfig.maxCount (read by the
        // discover specials); nothing more is shown here.
        mPresenter?.loadActivityList(object : ResultCallback<ShowActivityBean> {
            override fun callBack(code: Int, data: ShowActivityBean?) {}
        })
    }

    override fun initListener() {
        tvTabHome.setOnClickListener(this)
        tvTabDiscover.setOnClickListener(this)
        tvTabPub.setOnClickListener(this)
        tvTabSearch.setOnClickListener(this)
        tvTabMine.setOnClickListener(this)
        tvSearchBox.setOnClickListener(this)
        flMsg.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvTabHome -> showTab(0)
            R.id.tvTabDiscover -> showTab(1)
            R.id.tvTabSearch -> showTab(2)
            R.id.tvSearchBox -> startActivity(Intent(this, SearchKeyWordsActivity::class.java))
            // The entries below need a login; without one isLogin(true) opens the login screen.
            R.id.tvTabPub -> if (mPresenter?.isLogin(true) == true)
                startActivity(Intent(this, PubPostActivity::class.java).putExtra("upDateFlag", 0))
            R.id.tvTabMine -> if (mPresenter?.isLogin(true) == true) mPresenter?.toUserDetail(mPresenter!!.userId)
            R.id.flMsg -> if (mPresenter?.isLogin(true) == true)
                startActivity(Intent(this, MessageMainActivity::class.java))
        }
    }

    /** Shows the fragment of tab index (adding it on its first show) and hides the one shown before. */
    private fun showTab(index: Int) {
        val fragment = tabs[index]
        if (fragment == current) return
        val transaction = supportFragmentManager.beginTransaction()
        current?.let { transaction.hide(it) }
        if (fragment.isAdded) transaction.show(fragment) else transaction.add(R.id.flContainer, fragment)
        transaction.commitNow()
        current = fragment
        listOf(tvTabHome, tvTabDiscover, tvTabSearch).forEachIndexed { i, tab ->
            tab.setTextColor(Color.parseColor(if (i == index) "#333333" else "#999999"))
        }
    }

    override fun onResume() {
        super.onResume()
        mPresenter?.loadUnreadStatus("msgUnread")
    }

    /** Posted when a message notification is built: the unread state is asked for again. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun eventRefresh(info: EventRefresh) {
        if (info.refresh == "msgUnread") mPresenter?.loadUnreadStatus("msgUnread")
    }

    override fun <T> backData(methodType: String, data: T) {
        if (methodType == "msgUnread") vMsgDot.visibility = if (data == true) View.VISIBLE else View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // AppUpdater asks for "install unknown apps" with request 3001; back from there the
        // downloaded update is installed.
        if (requestCode == 3001) homeIndexFragment.installApk()
    }
}
