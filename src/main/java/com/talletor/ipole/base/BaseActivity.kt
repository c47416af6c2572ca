/*
 * Base class for the app's screens, pairing each activity with a presenter and a view contract
 * through the generic parameters V and P. onCreate fixes the setup order: layout, then presenter
 * creation and attach, then status bar styling, push service registration and optional EventBus
 * registration, and last the subclass hooks initView, initData and initListener. Helpers for
 * loading and confirm dialogs, toasts, keyboard and input handling, colours and status bar text
 * colour are shared by all subclasses. onDestroy reverses the setup: it dismisses dialogs,
 * detaches the presenter and unregisters from EventBus.
 */
package com.talletor.ipole.base

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import com.igexin.sdk.PushManager
import com.talletor.ipole.R
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.service.IPolePushService
import com.talletor.ipole.service.IpoleIntentService
import com.talletor.ipole.ui.login.LoginFirstActivity
import com.talletor.ipole.utils.DialogBuilder
import com.talletor.ipole.utils.LoadingDialogManager
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.utils.ScreenUtils
import com.talletor.ipole.utils.SelectDialog
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.widget.LimitWordTextwWatcher
import com.talletor.ipole.widget.picker.view.SystemBarTintManager

import java.lang.reflect.ParameterizedType

import org.greenrobot.eventbus.EventBus

/**
 * Subclasses supply a layout, a presenter through loadPresenter and the three init hooks; the
 * activity itself is the BaseView handed to the presenter.
 */
abstract class BaseActivity<V : BaseView, P : BasePresenter<V>> : AppCompatActivity(), View.OnClickListener, BaseView {
    private var loadingUtils: LoadingDialogManager? = null
    private var loadingUtils1: LoadingDialogManager? = null
    var mPresenter: P? = null
        protected set
    protected var needToRefresh: Int = 0//是否需要刷新
    /**
     * Tag for the resume and pause log lines.
     */
    protected val TAG = UiUtils.getClassName(this)

    /**
     * 默认返回空参数表
     */
    open fun getParams(wParam: Int, lParam: Int, str: Bundle?): Map<String, String> {
        // A new mutable map is returned on every call, so callers can add entries without
        // affecting each other.
        return LinkedHashMap<String, String>()
    }

    override fun getContext0(): Context {
        return this
    }

    override fun getActivity0(): Activity {
        return this
    }

    /**
     * One LoadingDialogManager is created on first use and reused on later calls; onDestroy
     * releases it.
     */
    override fun showLoading() {
        if (loadingUtils == null) {
            loadingUtils = LoadingDialogManager()
        }
        loadingUtils?.show(getActivity0())
        loadingUtils?.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                loadingUtils?.dismiss()
            }
            // Returning false leaves the back key unconsumed, so the dialog's default key handling
            // still runs after the dismiss.
            false
        })
    }

    override fun hideLoading() {
        // Does nothing if showLoading was never called.
        if (loadingUtils != null) loadingUtils!!.dismiss()
    }

    /**
     * 提示弹框，取消按钮不做处理
     */
    open fun showDialog(title: String, content: String, sureListener: View.OnClickListener) {
        // The empty listener gives the cancel button no action of its own.
        showDialog(title, content, View.OnClickListener { }, sureListener)
    }

    open fun showDialog(title: String, content: String, cancelListener: View.OnClickListener, sureListener: View.OnClickListener) {
        // The dialog cannot be cancelled by back or outside touch, so the two buttons are its only
        // way out. Clicks are routed by view id, and ids other than tvCancel and tvSure are
        // ignored.
        DialogBuilder(getContext0())
                .setLayoutRes(R.layout.dialog_main)
                .setText(R.id.tvTitle, title)
                .setText(R.id.tvContent, content)
                .setDimAmount(0.5f)
                .setCancelable(false)
                .setClickListener(View.OnClickListener { view ->
                    when (view.id) {
                        R.id.tvCancel -> cancelListener.onClick(view)
                        R.id.tvSure -> sureListener.onClick(view)
                    }
                }, R.id.tvCancel, R.id.tvSure)
                .show()
    }

    /**
     * 单选弹窗
     * @param listener 选择监听
     * @param strings 数据列表
     */
    fun showDialog(listener: SelectDialog.ItemSelectListener, strings: List<String>): SelectDialog {
        val selectDialog = SelectDialog(getActivity0(), R.style.ActionSheetDialogStyle, listener, strings)
        // When the activity is finishing, the dialog is built but not shown, and it is still
        // returned.
        if (!isFinishing) selectDialog.show()
        return selectDialog
    }

    open fun showDialogOk(title: String, content: String, sureListener: View.OnClickListener) {
    }

    override fun requestFinish() {
    }

    /**
     * Default error handling only hides the loading dialog. Subclasses that override this should
     * call super to keep that.
     */
    open fun onError(e: Throwable) {//无网络，无服务器 等等，可以在这边处理
        hideLoading()
    }

    /**
     * 是否为空
     */
    fun isEmpty(list: Any): Boolean {
        return UiUtils.isEmpty2(list)
    }

    fun inflateView(layoutId: Int, vararg root: ViewGroup): View {
        return UiUtils.inflateView(getActivity0(), layoutId, *root)
    }

    fun showToast(msg: Any) {
        showToast(msg.toString())
    }

    override fun showToast(text: CharSequence) {
        ToastHelper.showToast(text)
    }

    protected var barBlack = true//默认为true

    //重新登录
    override fun reLogin() {
        // Nothing happens when no presenter is attached. Otherwise the login screen opens with
        // closeDirectly set once the presenter's countdown calls back.
        mPresenter?.startCountdown(object : KeyWordListener<Int> {
            override fun accept(t: Int) {
                val intent = Intent(getActivity0(), LoginFirstActivity::class.java)
                intent.putExtra("closeDirectly", true)
                startActivity(intent)
            }
        })
    }

    //=========================界面处理工具类===================start
    //选中输入框并打开软件盘
    protected fun selectAll(editText: EditText, delayMillis: Long = 0) {
        ScreenUtils.prepareFocus(editText)
        // Posting defers focus and selection until after ScreenUtils.prepareFocus. With the
        // default delay of 0, the work still runs on a later turn of the message loop.
        editText.postDelayed({
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            editText.requestFocus()
            editText.selectAll()
        }, delayMillis)
    }

    //隐藏软件盘
    fun hideSoftKeyboard() {
        val imm = getActivity0().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager//键盘
        // hideSoftInputFromWindow needs the window token of the focused view, so nothing is done
        // when no view has focus or its token is null.
        if (imm.isActive && getActivity0().currentFocus != null) {
            if (getActivity0().currentFocus!!.windowToken != null) {
                imm.hideSoftInputFromWindow(getActivity0()
                        .currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
    }

    //显示键盘
    protected fun showSoftKeyboardAndFocus(editText: View?, isSoftTogger: Boolean = false) {
        // A null view is ignored.
        if (editText == null) return
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        editText.requestFocus()
        val imm = getContext0().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager//键盘
        editText.requestFocus()
        if (imm != null) {
            // SHOW_FORCED is used when isSoftTogger is true; otherwise SHOW_IMPLICIT is used.
            if (isSoftTogger) {
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
            } else {
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    protected fun pressEnter(editText: EditText, singleListener: KeyWordListener<EditText>) {
        pressEnter(editText, EditorInfo.IME_ACTION_DONE, singleListener)
    }

    protected fun pressEnter(editText: EditText, actionId: Int, singleListener: KeyWordListener<EditText>) {
        // Limits the field to one line before the editor action listener is attached.
        editText.maxLines = 1
        // The callback runs for the requested action and also for DONE. For example,
        // pressEnter(et, IME_ACTION_SEARCH, l) reacts to both SEARCH and DONE. Returning true
        // consumes the action, and any other action falls through with false.
        editText.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId1, event ->
            if (actionId1 == actionId || actionId1 == EditorInfo.IME_ACTION_DONE) {
                // 隐藏软键盘
                hideSoftKeyboard()
                singleListener.accept(editText)
                return@OnEditorActionListener true
            }
            false
        })
    }

    protected fun addLimitAndFilter(editText: EditText, limit: Int) {
        // An empty prompt message is passed to LimitWordTextwWatcher.
        addLimitAndFilter(editText, limit, "")
    }

    //添加输入执行过滤 最大长度限制
    protected fun addLimitAndFilter(editText: EditText, limit: Int, promptMessage: String) {
        // Each call adds a further watcher, so calling this twice on one field stacks two
        // limiters.
        editText.addTextChangedListener(LimitWordTextwWatcher(editText, limit, promptMessage))
    }

    //添加输入执行过滤 最大长度限制
    protected fun addLimitAndFilter(editText: EditText, limit: Int, singleListener: KeyWordListener<String>) {
        editText.addTextChangedListener(LimitWordTextwWatcher(editText, limit, singleListener))
    }

    //=========================界面处理工具类===================end
    fun getDimen_(id: Int): Float {
        return UiUtils.getDimen(getActivity0(), id)
    }

    fun getColor_(id: Int): Int {
        return UiUtils.getColor(getActivity0(), id)
    }

    fun setViewColor(view: View, id: Int) {
        UiUtils.setViewBackgroundColor(view, id)
    }

    fun setViewColorRes(view: View, id: Int) {
        UiUtils.setViewBackgroundRes(view, id)
    }

    /**
     * 更据色值，设置透明度
     *
     * @param color
     * @return
     */
    protected fun changeAlpha(color: Int, fraction: Float): Int {
        // The existing alpha is scaled, not replaced. For example, 0x80FF0000 has alpha 128; with
        // fraction 0.5 it becomes 64, giving 0x40FF0000. toInt truncates the fraction.
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        val alpha = (Color.alpha(color) * fraction).toInt()
        return Color.argb(alpha, red, green, blue)
    }

    /**
     * Passed to setContentView in onCreate before any init hook runs.
     */
    protected abstract fun layoutResID(): Int

    /**
     * initView, initData and initListener are called once each, in that order, at the end of
     * onCreate.
     */
    protected abstract fun initView()

    protected abstract fun initData()

    protected abstract fun initListener()

    /**
     * Checked in both onCreate and onDestroy, so an override must return the same value both times
     * for register and unregister to match.
     */
    protected open fun registerEventBus(): Boolean {
        return false
    }

    /**
     * 关闭当前界面
     */
    protected open fun closePage() {}

    /**
     * No-op by default; subclasses override the variants they handle.
     */
    override fun <T> backData(methodType: String, data: T) {//通用事件
    }


    open fun <T> backData(methodType: String, i: Int, data: T) {//通用事件
    }

    override protected fun onResume() {
        super.onResume()
        Logger.info(TAG, "\u89e6\u53d1")
    }

    override protected fun onPause() {
        super.onPause()
        Logger.info(TAG, "\u51bb\u7ed3")
    }

    //通过反射创建泛型参数对应的实例
    private fun <T> getInstance(o: Any, i: Int): T? {
        // Reads type argument i of the object's direct generic superclass and creates it through
        // its no-argument constructor. Null is returned when any of the caught exceptions occurs.
        try {
            val type = (o.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[i]
            return (type as Class<T>).newInstance()
        } catch (e: Fragment.InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: ClassCastException) {
            e.printStackTrace()
        } catch (e: InstantiationException) {
            e.printStackTrace()
        }
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutResID())
        // The presenter is attached before initView, so the init hooks can use mPresenter.
        mPresenter = loadPresenter()
        // Unchecked cast: the subclass must itself implement V.
        mPresenter?.attachView(this as V)

        initSystemBarTint()

        //获取个推用户的相关信息
        PushManager.getInstance().initialize(this.getApplicationContext(), IPolePushService::class.java)
        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), IpoleIntentService::class.java)
        if (registerEventBus()) {//注册EventBus
            EventBus.getDefault().register(this)
        }

        initView()
        initData()
        initListener()
    }

    protected abstract fun loadPresenter(): P?

    /**
     * 字体缩放比例固定为1，不随系统设置变化
     */
    override fun getResources(): Resources {
        // Pins fontScale to 1 so that text does not follow the system font size setting. On API 17
        // and later, a configuration context supplies the returned Resources, and scaledDensity is
        // reset to density. For example, density 3.0 with fontScale 1.3 gives scaledDensity 3.9,
        // and this brings it back to 3.0. Older versions update the existing Resources in place.
        var mResources = super.getResources()
        val config = mResources.configuration
        val os = mResources.displayMetrics
        if (config.fontScale != 1f) {
            config.fontScale = 1f
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                val configurationContext = createConfigurationContext(config)
                mResources = configurationContext.resources
                os.scaledDensity = os.density * config.fontScale
            } else {
                mResources.updateConfiguration(config, os)
            }
        }
        return mResources
    }

    /**
     * 设置状态栏颜色
     * @return
     */
    protected fun setStatusBarColor(): Int {
        return getColorPrimary()
    }

    private fun getColorPrimary(): Int {
        val typedValue = TypedValue()
        // With resolveRefs true, a colour reference resolves to the colour value, which is
        // returned from data.
        this.theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
        return typedValue.data
    }

    /**
     * 设置状态栏是否透明
     * @return
     */
    protected open fun translucentStatusBar(): Boolean {
        // The default keeps the status bar opaque and also resets barBlack to true, so overrides
        // that return true set barBlack themselves.
        barBlack = true
        return false
    }

    private fun initSystemBarTint() {
        // All status bar styling is skipped unless translucentStatusBar returns true.
        if (!translucentStatusBar()) {
            return
        }

        val window = this.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // Lets content draw behind the status bar. On M and later, changeStatusBarTextColor
            // then reassigns these flags, so LAYOUT_STABLE does not remain set there.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            changeStatusBarTextColor(barBlack)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Between KitKat and Lollipop, a tint view colours the status bar instead.
            val tintManager = SystemBarTintManager(this)
            tintManager.setTintEnabled(true)
            tintManager.setTintColor(-0x1000000)
        }
    }

    /**
     * 设置状态栏字体颜色
     *
     */
    protected fun changeStatusBarTextColor(black: Boolean) {
        // Acts only from M on. It assigns rather than adds flags, so any flag not listed here is
        // cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (black) {
                val window = window
                val decorView = window.decorView
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            } else {
                val window = window
                val decorView = window.decorView
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }
    }

    override fun onDestroy() {
        // Dialogs are dismissed before the presenter is detached. The EventBus unregister follows
        // the same registerEventBus check as onCreate, and all of it happens before
        // super.onDestroy.
        if (loadingUtils != null) {
            loadingUtils!!.dismiss()
            loadingUtils = null
        }
        if (loadingUtils1 != null) {
            loadingUtils1!!.dismiss()
            loadingUtils1 = null
        }

        if (mPresenter != null) {
            mPresenter!!.detachView()
            mPresenter = null
        }

        if (registerEventBus()) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

}
