package com.talletor.ipole.utils

import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.talletor.ipole.R
import java.lang.ref.WeakReference

/**
 * Holds the context only through a weak reference, so a builder kept in a field does not pin an
 * Activity. The AlertDialog.Builder is created once, here, and a style of 0 selects
 * ActionSheetDialogStyle.
 */
class DialogBuilder @JvmOverloads constructor(
    context: Context, style: Int = 0
) {
    /**
     * After reset() this is null, so every step that needs a context is skipped from then on.
     */
    private var contextRef: WeakReference<Context>? = WeakReference(context)
    private val context: Context? get() = contextRef?.get()
    private var animStyle: Int = 0
    /**
     * -1 means no layout has been set yet.
     */
    private var layoutRes: Int = -1
    private var contentView: View? = null
    /**
     * These are dimension resource ids, not pixels. They are resolved to pixels only when the
     * window is sized.
     */
    private var widthRes: Int = R.dimen.dp220
    private var heightRes: Int = R.dimen.dp150
    /**
     * 0 means unset and is shown as Gravity.CENTER.
     */
    private var gravity: Int = 0
    private var cancelable: Boolean = true
    private var dimAmount: Float = 0.5f
    private var clickListener: View.OnClickListener? = null
    private var viewIds: IntArray? = null
    private var builder: AlertDialog.Builder? = null
    private var dialog: AlertDialog? = null
    private var styleRes: Int = R.style.ActionSheetDialogStyle

    init {
        if (this.context != null && builder == null) {
            builder = AlertDialog.Builder(this.context!!, if (style == 0) styleRes else style)
        }
    }

    /**
     * Set an animation resource to play for the window.
     */
    fun setAnimStyle(animStyle: Int): DialogBuilder {
        this.animStyle = animStyle
        return this
    }

    /**
     * Set a resource layout to dialog.
     */
    fun setLayoutRes(layoutId: Int): DialogBuilder {
        // The view is inflated again only when the id changes. Repeating the same id keeps the
        // existing view and any text already set on it.
        if (this.context != null && layoutRes != layoutId) {
            layoutRes = layoutId
            contentView = View.inflate(context, layoutId, null)
        }
        return this
    }

    /**
     * Set a content view to dialog.
     */
    fun setContentView(view: View): DialogBuilder {
        contentView = view
        return this
    }

    /**
     * Set the size resources for dialog.
     */
    fun setSize(width: Int, height: Int): DialogBuilder {
        this.widthRes = width
        this.heightRes = height
        return this
    }

    /**
     * Sets the gravity of the dialog window.
     */
    fun setGravity(gravity: Int): DialogBuilder {
        this.gravity = gravity
        return this
    }

    /**
     * Sets whether this dialog is cancelable with the BACK key.
     */
    fun setCancelable(cancelable: Boolean): DialogBuilder {
        this.cancelable = cancelable
        return this
    }

    /**
     * Sets the amount of dim to apply behind the window.
     */
    fun setDimAmount(dimAmount: Float): DialogBuilder {
        this.dimAmount = dimAmount
        return this
    }

    /**
     * Sets a listener for the views with the given ids; a click also dismisses the dialog.
     */
    fun setClickListener(clickListener: View.OnClickListener, vararg viewIds: Int):
            DialogBuilder {
        // Listeners are bound in show(), not here, so the ids must exist in the content view at
        // the time show() runs.
        this.viewIds = viewIds
        this.clickListener = clickListener
        return this
    }

    /**
     * Set text for the TextView by id.
     */
    fun setText(id: Int, content: CharSequence): DialogBuilder {
        // Empty content leaves the current text unchanged. Nothing happens if there is no content
        // view yet or the id is not a TextView, so call this after setLayoutRes or setContentView.
        if (content.isNotEmpty()) {
            (findView(id) as? TextView)?.text = content
        }
        return this
    }

    /**
     * Displays the dialog on the screen.
     */
    fun show(): DialogBuilder {
        dialog?.dismiss()
        // 先创建 dialog
        dialog = builder?.create()
        // Dismisses first and then calls back, so the callback sees a dialog that is already
        // closing.
        viewIds?.forEach { id ->
            findView(id)?.setOnClickListener { v ->
                dialog?.dismiss()
                clickListener?.onClick(v)
            }
        }

        dialog?.setCancelable(cancelable)
        // show() 之后再设置一些参数
        dialog?.show()

        (contentView?.parent as? ViewGroup)?.removeView(contentView)
        // The view is first detached from any previous parent, because a View can have only one
        // parent. Showing this builder a second time would otherwise throw IllegalStateException.
        dialog?.setContentView(contentView)
        applyWindowParams(dialog)
        return this
    }

    /**
     * Releases the content view, listener, builder and context reference.
     */
    fun reset(): DialogBuilder {
        // The last dialog is kept, so dismiss() still works. With the builder gone, a later show()
        // creates nothing.
        contentView = null
        clickListener = null
        viewIds = null
        builder = null
        contextRef?.clear()
        contextRef = null
        return this
    }

    /**
     * Does nothing when the dialog has no window or the context has been released.
     */
    private fun applyWindowParams(dialog: AlertDialog?) {
        val window = dialog?.window ?: return
        if (context != null) {
            window.setGravity(if (gravity == 0) Gravity.CENTER else gravity)
            if (animStyle > 0) {
                window.setWindowAnimations(animStyle)
            }
            val params = window.attributes
            // getDimension already returns pixels and the fraction is truncated. For example,
            // 220dp at density 2.0 gives 440px.
            params.width = context!!.resources.getDimension(widthRes).toInt()
            params.height = context!!.resources.getDimension(heightRes).toInt()
            window.attributes = params
            window.setDimAmount(dimAmount) // default is 0.5f

            // 允许弹窗获取焦点并弹出软键盘
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            )
            // Asks for the soft keyboard to be shown as soon as the window gets focus.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
    }

    private fun findView(id: Int): View? {
        if (contentView != null) {
            return contentView!!.findViewById(id)
        }
        return null
    }

    /**
     * Does nothing if show() was never called.
     */
    fun dismiss() {
        dialog?.dismiss()
    }
}
