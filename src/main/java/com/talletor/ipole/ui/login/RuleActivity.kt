/*
 * Shows one of two legal documents in a WebView, chosen by the integer extra "pageFlag". initView
 * reads the extra, then sets up the WebView and its clients, and only then loads the page, so the
 * settings and callbacks are in place before the first request. The clients move a progress bar
 * from the start of a load to its end and show a toast when a load fails. onDestroy detaches the
 * clients, clears history and cache, then destroys the WebView before the base teardown runs.
 */
package com.talletor.ipole.ui.login

import android.graphics.Bitmap
import android.os.Build
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.presenter.DefaultPresenter
import kotlinx.android.synthetic.main.activity_share_code.*

/**
 * 服务条款或隐私条款
 */
class RuleActivity : BaseActivity<BaseView, DefaultPresenter>() {
    // Defaults to 0, which means the terms of service; any other value selects the privacy policy.
    private var pageFlag = 0

    override fun loadPresenter(): DefaultPresenter = DefaultPresenter()

    override fun layoutResID(): Int = R.layout.activity_share_code

    override fun initView() {
        pageFlag = intent.getIntExtra("pageFlag", 0)
        // The layout is reused from another screen, and its right-hand bar control has no role
        // here.
        tvRight.visibility = View.GONE

        configWebView()

        // Example: a missing extra or 0 loads the terms page under the title rule_detail1, while
        // 1, or any other non-zero value, loads the privacy page under rule_detail2.
        if (pageFlag == 0) {
            tvBarTitle.text = getString(R.string.rule_detail1)
            webview.loadUrl("https://www.terms-site.example/docs/protocol.html")
        } else {
            tvBarTitle.text = getString(R.string.rule_detail2)
            webview.loadUrl("https://www.terms-site.example/docs/private.html")
        }
    }

    private fun configWebView() {
        val webSettings = webview.settings
        webSettings.builtInZoomControls = true//支持缩放
        webSettings.displayZoomControls = false
        webSettings.setDatabaseEnabled(true)
        webSettings.setGeolocationEnabled(true)
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.useWideViewPort = true//调整到适合webview大小【一定要】
        webSettings.javaScriptEnabled = true//设置WebView属性,能够执行Javascript脚本【一定要】

        if (Build.VERSION.SDK_INT >= 21) {
            //5.0以上且标签中是http开头的情况需要开启混合模式，【视情况而定】
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        //设置是否开启DOM storage API功能,注:WebView启用 DomStorage，页面生命周期的的保存。
        webSettings.setDomStorageEnabled(true)
        //设置是否允许在一个WebView里打开多个子Window
        webSettings.setSupportMultipleWindows(true)
        //与页面布局相关的属性设置
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS

        // Passes the load progress, 0 to 100, straight to the progress bar.
        webview.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                super.onProgressChanged(view, newProgress)
            }
        }
        // Showing the bar on start and hiding it on finish keeps it visible only while a page
        // loads.
        webview.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only a toast is shown, and no retry is attempted.
                showToast(getString(R.string.load_fail))
                super.onReceivedError(view, request, error)
            }
        }
    }

    override fun initData() {
    }

    override fun initListener() {
        tvBack.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvBack -> finish()
        }
    }

    override fun onDestroy() {
        // The clients are detached first so no callback can touch the progress bar or raise a
        // toast while the activity is torn down.
        webview.webViewClient = null
        webview.webChromeClient = null

        webview.clearHistory()
        //清除网页访问留下的缓存
        //由于内核缓存是全局的因此这个方法不仅仅针对webview而是针对整个应用程序
        webview.clearCache(true)

        // This comes after the clearing calls because the WebView cannot be used once it is
        // destroyed.
        webview.destroy()
        super.onDestroy()
    }
}
