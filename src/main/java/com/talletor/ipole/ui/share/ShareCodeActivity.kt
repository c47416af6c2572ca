/*
 * Shows the user's invitation page in a WebView and lets them share its link to WeChat chats or
 * Moments from a bottom dialog. initView sets the bar texts and configures the WebView. initData
 * builds the link from the session user id, or closes the screen when that id is 0. The share
 * helper and dialog are created on the first tap of the right bar button and reused after that.
 * onDestroy detaches the WebView callbacks and then destroys the WebView.
 */
package com.talletor.ipole.ui.share

import android.graphics.Bitmap
import android.os.Build
import android.view.Gravity
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.talletor.ipole.R
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.presenter.DefaultPresenter
import com.talletor.ipole.utils.DialogBuilder
import com.talletor.ipole.utils.ShareManager
import kotlinx.android.synthetic.main.activity_share_code.*

class ShareCodeActivity : BaseActivity<BaseView, DefaultPresenter>() {

    // Built once, on the first share tap, and reused after that; onDestroy resets and dismisses
    // it.
    private var shareDialog: DialogBuilder? = null
    // Created with the activity context on the first share tap and released in onDestroy.
    private var shareUtil: ShareManager? = null

    // Set in initData and read by both WeChat handlers as the link to share.
    private var shareUrl = ""

    override fun loadPresenter(): DefaultPresenter {
        return DefaultPresenter()
    }

    override fun layoutResID() = R.layout.activity_share_code

    override fun initView() {
        tvBarTitle.text = getString(R.string.my_invitation_code)
        tvRight.text = getString(R.string.share_btn)

        // 设置WebView属性，能够执行Javascript脚本
        configWebView()
    }

    // The page's progress drives progressBar: the chrome client sets its value and the view client
    // shows or hides it.
    private fun configWebView() {
        val webSettings = webview.settings
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.databaseEnabled = true
        webSettings.setGeolocationEnabled(true)
        // LOAD_NO_CACHE makes each load fetch the page from the network rather than the cache.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.useWideViewPort = true
        webSettings.javaScriptEnabled = true
        // The mixedContentMode setting only exists from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        webSettings.domStorageEnabled = true
        webSettings.setSupportMultipleWindows(true)
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS

        // newProgress runs from 0 to 100, which matches the bar's range.
        webview.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                super.onProgressChanged(view, newProgress)
            }
        }
        // Shows the bar when a page starts loading and hides it when the load finishes, so it
        // reappears on every navigation.
        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                super.onPageFinished(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }

            // Any load error only shows a toast; the page is not retried.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                showToast(getString(R.string.load_fail))
                super.onReceivedError(view, request, error)
            }
        }

    }

    // A user id of 0 counts as no signed-in user, so the screen closes. For example, id 42 gives a
    // link ending in userId=42.
    override fun initData() {
        val userId = UserSession.userId
        if (userId != 0) {
            shareUrl = String.format("https://www.invite.example/app/invitecode/#/?userId=%s", userId)
            webview.loadUrl(shareUrl)
        } else finish()

    }

    override fun initListener() {
        tvBack.setOnClickListener(this)
        tvRight.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvBack -> finish()
            R.id.tvRight -> {
                // Built with the activity context on the first share tap.
                if (shareUtil == null)
                    shareUtil = ShareManager(getContext0())

                // The listener is registered for four ids, but cbCancel has no branch, so a tap on
                // it runs no share code here.
                if (shareDialog == null) {
                    val shareMenuView = View.inflate(getContext0(), R.layout.dialog_share_select, null)
                    shareDialog = DialogBuilder(getContext0()).setAnimStyle(R.style.main_menu_animstyle)
                        .setContentView(shareMenuView)
                        .setSize(R.dimen.dp359, R.dimen.dp210)
                        .setGravity(Gravity.BOTTOM).setDimAmount(0.5f)
                        .setClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                // The share calls report false when sharing fails; the app then
                                // asks the user to install WeChat.
                                var result = false
                                when (v.id) {
                                    R.id.cbSina -> {
                                        showToast(getString(R.string.wb_not_support))
                                    }
                                    R.id.cbWeChat -> {
                                        // The elvis with true treats a missing shareUtil as
                                        // success, so no toast is shown in that case.
                                        result = shareUtil?.shareToWxSession(
                                            "我的一极邀请码",
                                            "分享邀请码邀请好友注册一极App得随机现金红包！",
                                            shareUrl
                                        ) ?: true
                                        if (!result) showToast(getString(R.string.please_install_wechat))
                                    }
                                    R.id.cbFriends -> {
                                        result = shareUtil?.shareToWxTimeline(
                                            "我的一极邀请码",
                                            "分享邀请码邀请好友注册一极App得随机现金红包！",
                                            shareUrl
                                        ) ?: true
                                        if (!result) showToast(getString(R.string.please_install_wechat))
                                    }
                                }
                            }
                        }, R.id.cbCancel, R.id.cbWeChat, R.id.cbSina, R.id.cbFriends)
                }
                shareDialog?.show()
            }
        }
    }

    // The WebView clients are cleared before destroy() so that late load callbacks cannot touch
    // progressBar.
    override fun onDestroy() {
        shareUtil = null
        shareDialog?.reset()?.dismiss()
        webview.webViewClient = null
        webview.webChromeClient = null
        webview.clearHistory()
        webview.clearCache(true)
        webview.destroy()
        super.onDestroy()
    }
}
