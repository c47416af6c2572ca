/*
 * Sets up process-wide services when the application process starts. It records whether the build
 * is debuggable and keeps the application as a shared context. It then starts emoji font loading,
 * configures the image picker and filter engine, and sets up crash reporting and analytics. The
 * debug flag decides which branch both reporting setups take, so onCreate assigns it before any
 * init call reads it. The companion exposes the context, the flag and a Handler for posting
 * delayed work.
 */
package com.talletor.ipole.global

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.support.multidex.MultiDexApplication
import android.support.text.emoji.EmojiCompat
import android.support.text.emoji.FontRequestEmojiCompatConfig
import android.support.v4.provider.FontRequest
import android.text.TextUtils
import android.util.Log
import com.talletor.ipole.R
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.utils.ScreenUtils
import com.talletor.ipole.utils.vasdolly.ChannelUtils
import com.talletor.ipole.widget.picker.GlideImageLoader
import com.talletor.ipole.widget.picker.ImagePicker
import com.talletor.ipole.widget.picker.view.CropImageView
import com.talletor.lib.imagepicker.core.FilterEngine
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.stat.StatConfig
import com.tencent.stat.StatService

class MyApplication : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        // True only when application info exists and its flags carry FLAG_DEBUGGABLE; initBugly,
        // initMTA and the HTTP logging level all read it.
        isDebug = applicationInfo != null && applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        appContext = this
        Logger.error("", isDebug.toString())
        val fontRequest = FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                R.array.com_google_android_gms_fonts_certs)
        // The font loads asynchronously and the callback only logs the outcome, so a failed load
        // does not stop startup; setReplaceAll(true) also replaces emoji the system could already
        // draw.
        EmojiCompat.init(FontRequestEmojiCompatConfig(applicationContext, fontRequest)
                .setReplaceAll(true)
                .registerInitCallback(object : EmojiCompat.InitCallback() {
                    override fun onInitialized() {
                        Log.i("", "onInitialized")
                    }

                    override fun onFailed(throwable: Throwable?) {
                        Log.i("", "onFailed")
                        Log.i("", Log.getStackTraceString(throwable))
                    }
                }))
        initImagePicker()
        initFilter()
        //腾讯bugly
        initBugly()
        initMTA()
    }

    private fun initImagePicker() {
        val width = ScreenUtils.getScreenWidth()
        // The crop frame spans the screen width, and its height is width/1.91 truncated; for
        // example, 1080 px wide gives 565 px (1080 / 1.91 = 565.4).
        val height = (width / 1.91).toInt()

        val imagePicker = ImagePicker.getInstance()
        imagePicker.imageLoader = GlideImageLoader()  //设置图片加载器
        imagePicker.isMultiMode = true
        imagePicker.isShowCamera = true //显示拍照按钮
        imagePicker.isCrop = true //允许裁剪
        imagePicker.selectLimit = 9    //选中数量限制
        imagePicker.style = CropImageView.Style.RECTANGLE //裁剪框的形状
        imagePicker.focusWidth = width //裁剪框的宽度。单位像素
        imagePicker.focusHeight = height //裁剪框的高度。单位像素
        imagePicker.outPutX = width //保存文件的宽度。单位像素
        imagePicker.outPutY = height //保存文件的高度。单位像素
    }

    private fun initFilter() {
        FilterEngine.getInstance().initialize(applicationContext)
    }

    private fun initBugly() {
        // Crash reporting starts only in non-debuggable builds, tagged with the channel that
        // ChannelUtils reads.
        if (!isDebug) {
            val channel = ChannelUtils.getChannel(this)
            Logger.error("", channel ?: "")
            val strategy = CrashReport.UserStrategy(this)
            strategy.setAppChannel(channel)
            CrashReport.initCrashReport(appContext, "", true, strategy)
        }
    }

    private fun initMTA() {
        // Debug builds only turn on analytics debug output; release builds also set the install
        // channel when it is non-empty and register activity lifecycle callbacks.
        if (isDebug) {
            StatConfig.setDebugEnable(true)
        } else {
            StatConfig.setDebugEnable(false)
            val channel = ChannelUtils.getChannel(this)
            if (!TextUtils.isEmpty(channel)) {
                StatConfig.setInstallChannel(this, channel)
            }
            StatService.registerActivityLifecycleCallbacks(this)
        }
    }

    companion object {
        lateinit var appContext: Context
            private set
        var isDebug = false
            private set
        /**
         * The no-argument Handler binds to the looper of the thread that first initializes this
         * class, and postDelayed2 posts runnables to it.
         */
        val myHandler = Handler()

        fun postDelayed2(runnable: Runnable, delayMills: Long) {
            myHandler.postDelayed(runnable, delayMills)
        }
    }
}
