/*
 * Settings screen that routes taps to other screens, to a logout confirmation and to cache
 * clearing, and mirrors the push SDK's on/off state in a toggle. initView hides the
 * invitation-code row and its divider unless AppConfig.state is 1. initListener sends every row's
 * click to this activity's onClick, while the push toggle calls PushManager directly. onClick
 * dispatches on the view id: most branches start another activity, and the two dialogs hand work
 * to the FeedbackPresenter. The logout result returns through backData under the key "exitLogin",
 * which broadcasts refresh events and opens MainActivity.
 */
package com.talletor.ipole.ui.set

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.igexin.sdk.PushManager
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.presenter.FeedbackPresenter
import com.talletor.ipole.ui.login.LoginFirstActivity
import com.talletor.ipole.ui.main.MainActivity
import com.talletor.ipole.ui.share.BalanceActivity
import com.talletor.ipole.ui.share.ShareCodeActivity
import com.talletor.ipole.utils.DialogBuilder
import com.talletor.ipole.widget.togglebutton.ToggleButton
import org.greenrobot.eventbus.EventBus

class SetOptionsActivity : BaseActivity<BaseView, FeedbackPresenter>() {

    override fun loadPresenter(): FeedbackPresenter? {
        return FeedbackPresenter()
    }

    override fun initView() {
        findViewById<TextView>(R.id.tvBarTitle).text = getString(R.string.options_title)
        // The click listener on llInvitationCode is still registered later, but a GONE view cannot
        // be tapped, so that branch of onClick is unreachable in this state.
        if (AppConfig.state != 1) {//非1时隐藏邀请码入口
            findViewById<LinearLayout>(R.id.llInvitationCode).visibility = View.GONE
            findViewById<View>(R.id.vLineInvite).visibility = View.GONE
        }
    }

    override fun initData() {
        // The switch is set from what the push SDK reports when the screen opens, not from a value
        // stored by the app.
        if (PushManager.getInstance().isPushTurnedOn(getContext0())) {
            findViewById<ToggleButton>(R.id.tbIsPush).toggleOn()
        } else {
            findViewById<ToggleButton>(R.id.tbIsPush).toggleOff()
        }
    }

    override fun initListener() {
        findViewById<TextView>(R.id.tvBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvSwitchUser).setOnClickListener(this)
        findViewById<TextView>(R.id.tvClearCache).setOnClickListener(this)
        findViewById<TextView>(R.id.tvExit).setOnClickListener(this)
        findViewById<TextView>(R.id.tvApplicationEvaluation).setOnClickListener(this)
        findViewById<TextView>(R.id.tvResetPassword).setOnClickListener(this)
        findViewById<TextView>(R.id.tvFeedBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvMyBalance).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llInvitationCode).setOnClickListener(this)
        findViewById<TextView>(R.id.tvBlacklist).setOnClickListener(this)
        // The lambda receives the new state and calls the SDK at once, with no confirmation and no
        // presenter involved.
        findViewById<ToggleButton>(R.id.tbIsPush).setOnToggleChanged { on ->
            if (on) {//开启推送
                PushManager.getInstance().turnOnPush(getContext0())
            } else {//关闭推送
                PushManager.getInstance().turnOffPush(getContext0())
            }
        }
    }

    /**
     * A null view gives a null id, which matches no branch, so nothing happens.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvBack -> finish()
            R.id.tvExit -> {//退出登录
                val title = getString(R.string.ok_to_log_out)
                val contentStr = getString(R.string.ok_to_log_out_info)
                val btnOkStr = getString(R.string.quit)
                // Logout does not happen on this tap; the presenter is only called from the
                // dialog's listener. That listener is registered for the two raw ids passed after
                // it, and the first of them has an empty branch.
                DialogBuilder(getContext0())
                        .setLayoutRes(R.layout.dialog_take_black)
                        .setSize(R.dimen.dp293, R.dimen.dp196)
                        .setText(R.id.tvTitle, title)
                        .setText(R.id.tvContent, contentStr)
                        .setText(2131296918, btnOkStr)
                        .setDimAmount(0.5f)
                        .setClickListener(View.OnClickListener { view ->
                            when (view.id) {
                                2131296828 -> {
                                }
                                // The string "exitLogin" must match the branch in backData, or the
                                // post-logout events and navigation never run.
                                2131296918 -> mPresenter?.runMethod("exitLogin")
                            }
                        }, 2131296828, 2131296918)
                        .show()
            }
            R.id.tvSwitchUser -> {//切换账号
                // The extra flag=1 is passed to the login screen, and finish() removes this screen
                // so it does not stay behind the login flow.
                val intent=Intent(getContext0(), LoginFirstActivity::class.java);
                intent.putExtra("flag",1);
                startActivity(intent)
                finish();
            }
            R.id.tvMyBalance -> {//我的收益
                // The comparison with true also covers a null presenter, which yields null and
                // skips navigation.
                if (mPresenter?.isLogin(true) == true) {
                    startActivity(Intent(getContext0(), BalanceActivity::class.java))
                }
            }
            R.id.llInvitationCode -> startActivity(Intent(getContext0(), ShareCodeActivity::class.java))//分享码
            R.id.tvClearCache -> {//清除缓存
                val contentStr = getString(R.string.determine_clear_cache)
                // The dialog has an empty title, and its OK listener only asks the presenter to
                // clear the cache.
                showDialog("", contentStr, View.OnClickListener {
                    mPresenter?.clearCache(object :KeyWordListener<Int>{
                        // The Int result is forwarded as is; the toast always shows the fixed
                        // clear_complete text whatever count arrives.
                        override fun accept(t: Int) {
                            showClearComplete((t as Number).toInt())
                        }

                        fun showClearComplete(i: Int) {
                            showToast(getString(R.string.clear_complete))
                        }
                    })
                })
            }
            R.id.tvApplicationEvaluation -> mPresenter?.showWorkingToast()
            R.id.tvResetPassword -> startActivity(Intent(getContext0(), ResetPwdActivity::class.java))//重置密码
            R.id.tvBlacklist->{//黑名单
                startActivity(Intent(getContext0(),BlackListActivity::class.java))
            }
            R.id.tvFeedBack -> startActivity(Intent(getContext0(), FeedBackActivity::class.java))//意见反馈
        }
    }

    /**
     * Presenter callback keyed by method_type. Only "exitLogin" is handled, and other keys and t
     * are ignored.
     */
    override fun <T : Any?> backData(method_type: String, t: T) {
        when (method_type) {
            "exitLogin" -> {//退出登录
                // Both events carry type 1 but different keys, so subscribers for posts and for
                // user info each refresh. This activity is not finished here.
                EventBus.getDefault().post(EventRefresh(1, "refreshPost", "退出登录"))
                EventBus.getDefault().post(EventRefresh(1, "refreshUserInfo", "退出登录"))
                startActivity(Intent(getContext0(), MainActivity::class.java))
            }
        }
    }

    override fun layoutResID(): Int = R.layout.activity_set_options
}
