/*
 * Base for MVP fragments. On each onCreateView it builds a presenter through loadPresenter,
 * attaches this fragment as the presenter's view, and detaches any different previous presenter;
 * onDestroy detaches the current one. Once a view exists, initView, initData and initListener run
 * in that order. onNetworkLazyLoad runs at most once, the first time the fragment both has a view
 * and is visible to the user, whether setUserVisibleHint or onCreateView gets there first.
 * EventBus registration follows registerEventBus in onCreate and onDestroy, and the class adds
 * shared helpers for loading and choice dialogs, the keyboard, re-login and resources.
 */
package com.talletor.ipole.base

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.talletor.ipole.R
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.ui.login.LoginFirstActivity
import com.talletor.ipole.utils.DialogBuilder
import com.talletor.ipole.utils.LoadingDialogManager
import com.talletor.ipole.utils.ScreenUtils
import com.talletor.ipole.utils.SelectDialog
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.widget.LimitWordTextwWatcher
import org.greenrobot.eventbus.EventBus

abstract class BaseFragment<V : BaseView, P : BasePresenter<V>> : android.support.v4.app.Fragment(), View.OnClickListener, BaseView {
    protected val TAG = UiUtils.getClassName(this)
    var mPresenter: P? = null
        protected set
    protected var main_layout: View? = null
    protected var isViewCreated = false
    protected var is_network_load = false

    protected var needToRefresh = 0
    private var mContext: Context? = null
    private var mActivity: Activity? = null

    protected open fun registerEventBus(): Boolean {
        return false
    }

    abstract fun refreshData(isVisibleToUser: Boolean)
    override fun <T> backData(method_type: String, o: T) {
    }
    protected abstract fun initData()
    protected abstract fun initView()
    protected abstract fun initListener()
    protected abstract fun loadPresenter(): P?
    protected abstract fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View?

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // The cast throws ClassCastException if the host context is not an Activity. getActivity0
        // and getContext0 depend on these fields and throw through !! if called before onAttach.
        mActivity = context as Activity
    }
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The hint can arrive before any view exists; passing null makes onFirstLazyLoad fall back
        // to the fragment's view, which is then null, so the load waits for onCreateView.
        onFirstLazyLoad(null)
        refreshData(isVisibleToUser)
        onSetUserVisibleHint(isVisibleToUser)
    }
    fun onSetUserVisibleHint(isVisibleToUser: Boolean) {

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (registerEventBus()) {
            EventBus.getDefault().register(this)
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = createView(inflater, container, savedInstanceState)
        // A new presenter is fetched every time the view is recreated; the old one is detached
        // only when loadPresenter returned a different instance, so reusing the same presenter
        // keeps it attached.
        val oldPresenter = mPresenter
        mPresenter = loadPresenter()
        if (oldPresenter != null && oldPresenter !== mPresenter) {
            oldPresenter.detachView()
        }
        if (mPresenter != null)
            // Unchecked cast: a subclass must itself implement V, or the presenter receives a view
            // of the wrong type.
            mPresenter!!.attachView(this as V)
        // The new view is passed in directly, because the fragment's own view is not set until
        // onCreateView returns.
        onFirstLazyLoad(view)
        return view
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isViewCreated = true
        initView()
        initData()
        initListener()
    }
    /**
     * 初次加载时调用
     */
    protected fun onFirstLazyLoad(v: View?) {
        val view = v ?: view
        // In a pager, for example, a hint of true before the view exists skips the load;
        // onCreateView then loads with its view, and later hint changes see is_network_load true
        // and do nothing.
        if (!is_network_load && userVisibleHint) {
            if (view != null) {
                is_network_load = true
                onNetworkLazyLoad()
            }
        }
    }
    /**
     * 网络等加载
     */
    abstract fun onNetworkLazyLoad()
    open fun <T> backData(method_type: String, position: Int, o: T) {

    }
    open fun getParams(page: Int, state: Int, bundle: Bundle?): Map<String, String> {
        return LinkedHashMap()
    }
    override fun getActivity0(): Activity {
        return mActivity!!
    }
    override fun getContext0(): Context {
        return mContext!!
    }

    override fun requestFinish() {}

    /**
     * Subclasses overriding this should call super so the loading dialog is still closed on
     * errors.
     */
    open fun onError(e: Throwable) {
        hideLoading()
    }

    private var mInstance: LoadingDialogManager? = null
    private var mInstance1: LoadingDialogManager? = null

    override fun showLoading() {
        // One LoadingDialogManager is created lazily and reused; onDestroy dismisses it and clears
        // the field.
        if (mInstance == null) {
            mInstance = LoadingDialogManager()
        }

        mInstance?.show(getActivity0())
        // The back key dismisses the dialog, and returning false leaves the key event unconsumed.
        mInstance?.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                mInstance?.dismiss()
            }
            false
        })
    }

    override fun hideLoading() {
        if (mInstance != null) {
            mInstance?.dismiss()
        }
    }

    /**
     * 全选
     */
    @JvmOverloads
    protected fun selectAll(editText: EditText, durationMillis: Long = 0) {
        ScreenUtils.prepareFocus(editText)
        // The runnable is posted rather than run now, so even with the default delay of 0 the
        // selection happens on a later message, after prepareFocus.
        editText.postDelayed(SelectAllRunnable(editText), durationMillis)
    }
    /**
     * 隐藏键盘
     */
    protected fun hideSoftKeyboard() {
        val imm = getActivity0().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden only if some view holds focus and is attached to a window with a
        // token.
        if (imm.isActive && getActivity0().currentFocus != null) {
            if (getActivity0().currentFocus!!.windowToken != null) {
                imm.hideSoftInputFromWindow(getActivity0().currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
    }
    /**
     * 显示键盘
     */
    @JvmOverloads
    protected fun showSoftKeyboardAndFocus(v: View?, always: Boolean = false) {
        if (v == null) return

        v.isFocusable = true
        v.isFocusableInTouchMode = true
        v.requestFocus()

        val inputManager = getContext0().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        v.requestFocus()
        if (inputManager != null) {
            // always picks SHOW_FORCED, otherwise SHOW_IMPLICIT.
            if (always) {
                inputManager.showSoftInput(v, InputMethodManager.SHOW_FORCED)
            } else {
                inputManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
            }

        }
    }
    /**
     * 添加监听 回车事件
     */
    protected fun pressEnter(editText: EditText, singleListenter: KeyWordListener<EditText>) {
        pressEnter(editText, EditorInfo.IME_ACTION_DONE, singleListenter)
    }

    protected fun pressEnter(editText: EditText, action: Int, singleListenter: KeyWordListener<EditText>) {
        editText.setOnEditorActionListener { v, actionId, event ->
            if ((actionId == action) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                hideSoftKeyboard()
                singleListenter.accept(editText)
                return@setOnEditorActionListener true
            }
            false
        }
    }

    /**
     * 添加字数限制监听
     */
    protected fun addLimitAndFilter(editText: EditText, limitCount: Int) {
        editText.addTextChangedListener(LimitWordTextwWatcher(editText, limitCount))
    }
    override  fun showToast(text:CharSequence){
        ToastHelper.showToast(text)
    }

    open fun showDialog(title: String, content: String, sureListener: View.OnClickListener) {
        // The cancel button gets an empty listener, so it runs nothing beyond what DialogBuilder
        // does on a click.
        showDialog(title, content, View.OnClickListener { }, sureListener)
    }

    open fun showDialog(title: String, content: String, cancelListener: View.OnClickListener, sureListener: View.OnClickListener) {
        // The dialog cannot be cancelled, so it is left through tvSure or tvCancel, the two ids
        // whose clicks are routed to the listeners below.
        DialogBuilder(getContext0())
                .setLayoutRes(R.layout.dialog_main)
                .setText(R.id.tvTitle, title)
                .setText(R.id.tvContent, content)
                .setDimAmount(0.5f)
                .setCancelable(false)
                .setClickListener(View.OnClickListener {
                    v ->
                    var id = v.getId();

                    when (id) {
                        R.id.tvSure -> sureListener.onClick(v)
                        R.id.tvCancel -> cancelListener.onClick(v)
                    }
                }, R.id.tvCancel, R.id.tvSure)
                .show();
    }

    open fun showDialogOk(title: String, content: String, sureListener: View.OnClickListener) {
    }

    protected fun showDialog(listener: SelectDialog.ItemSelectListener, names: List<String>): SelectDialog {
        val dialog = SelectDialog(getActivity0(), R.style.ActionSheetDialogStyle, listener, names)
        // The dialog is shown only while the activity is not finishing, but it is returned either
        // way.
        if (!getActivity0().isFinishing)
            dialog.show()
        return dialog
    }
    protected fun showDialog(listener: SelectDialog.ItemSelectListener, names: List<String>, onDismissListener: DialogInterface.OnDismissListener): SelectDialog {
        // This overload uses a different dialog style and also reports dismissal.
        val dialog = SelectDialog(getActivity0(), R.style.transparentFrameWindowStyle, listener, names)
        dialog.setOnDismissListener(onDismissListener)
        if (!getActivity0().isFinishing)
            dialog.show()
        return dialog
    }
    override fun reLogin() {
        // The presenter's countdown calls back with the login screen intent; without a presenter
        // nothing happens. The extra "closeDirectly" is set to true.
        mPresenter?.startCountdown(object :KeyWordListener<Int>{
            override fun accept(t: Int) {
                val reLoginIntent = Intent(getActivity0(), LoginFirstActivity::class.java)
                reLoginIntent.putExtra("closeDirectly", true)
                startActivity(reLoginIntent)
            }
        });

    }


    fun isEmpty(list: Any): Boolean {
        return UiUtils.isEmpty2(list)
    }

    fun format(format: String, vararg args: Any): String {
        return UiUtils.format(format, *args)
    }

    fun formatDouble(double: Double, vararg n: Int): String {
        return UiUtils.formatDecimal(double, *n)
    }

    fun inflateView(layoutId: Int, vararg root: ViewGroup): View {
        return UiUtils.inflateView(getContext0(), layoutId, *root)
    }

    fun onBack() {
        try {
            // Presenter disposables are cleared before going back. Any exception here is printed
            // and swallowed.
            mPresenter?.clearDisposables()
            hideSoftKeyboard()
            getActivity0().onBackPressed()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun getDimen_(dimenId: Int): Float {
        return UiUtils.getDimen(getActivity0(), dimenId)
    }

    fun getColor_(colorId: Int): Int {
        return UiUtils.getColor(getActivity0(), colorId)
    }

    fun setViewColor(view: View, color: Int) {
        UiUtils.setViewBackgroundColor(view, color)
    }

    fun setViewColorRes(view: View, colorId: Int) {
        UiUtils.setViewBackgroundRes(view, colorId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // registerEventBus must return the same value here as in onCreate, so that unregister
        // matches register.
        if (registerEventBus()) {
            EventBus.getDefault().unregister(this)
        }
        // Loading dialogs are dismissed and the references dropped, so no dialog stays bound to
        // the destroyed fragment's activity.
        if (mInstance != null) {
            mInstance?.dismiss();
            mInstance = null;
        }
        if (mInstance1 != null) {
            mInstance1?.dismiss();
            mInstance1 = null;
        }
        if (mPresenter != null) {
            mPresenter!!.detachView()
        }
    }

    fun <T> getInstance(o: Any, i: Int): T? {
        var tClass: T? = null
        try {
            // Reads the i-th type argument of o's direct generic superclass and instantiates it
            // with its no-argument constructor; for X : BaseFragment<MyView, MyPresenter>, i = 1
            // gives a MyPresenter. A non-generic superclass, an interface or a failed constructor
            // is printed and yields null.
            tClass = ((o.javaClass.genericSuperclass as java.lang.reflect.ParameterizedType).actualTypeArguments[i] as Class<*>).newInstance() as T
        } catch (e: Fragment.InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: ClassCastException) {
            e.printStackTrace()
        } catch (e: java.lang.InstantiationException) {
            e.printStackTrace()
        }

        return tClass
    }

}
