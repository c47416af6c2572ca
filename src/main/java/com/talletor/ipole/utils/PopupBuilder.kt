/*
 * Fluent wrapper around one PopupWindow created at construction. Each setter changes that window
 * and returns the builder, and showAtLocation displays it. setContentView must come before
 * setButtonClickListeners or findView, because both search the content view. Whenever the window
 * is dismissed, onDismissed restores the host window's alpha if setBackgroundAlpha was used, then
 * passes 1 to the single listener.
 */
package com.talletor.ipole.utils

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import com.talletor.ipole.listener.KeyWordListener

class PopupBuilder(private val context: Context?) {

    private var contentView: View? = null
    private var clickListener: View.OnClickListener? = null
    private var singleListener: KeyWordListener<Int>? = null
    /**
     * -1 marks that setBackgroundAlpha was never called, so dismissal leaves the activity window
     * untouched.
     */
    private var alpha: Float = -1f
    private var popupWindow: PopupWindow? = null

    init {
        if (popupWindow == null) {
            popupWindow = PopupWindow(context)
        }
        popupWindow?.setOnDismissListener(PopupWindow.OnDismissListener { onDismissed() })
    }

    /**
     * A zero width means MATCH_PARENT and a zero height means WRAP_CONTENT; e.g. setSize(0, 600)
     * gives full width and a height of 600 pixels.
     */
    fun setSize(width: Int, height: Int): PopupBuilder {
        if (width == 0) {
            popupWindow?.setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        } else {
            popupWindow?.setWidth(width)
        }
        if (height == 0) {
            popupWindow?.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            popupWindow?.setHeight(height)
        }
        return this
    }

    fun setContentView(view: View): PopupBuilder {
        contentView = view
        popupWindow?.contentView = contentView
        return this
    }

    fun setAnimationStyle(animationStyle: Int): PopupBuilder {
        popupWindow?.animationStyle = animationStyle
        return this
    }

    fun setBackgroundAlpha(alpha: Float): PopupBuilder {
        this.alpha = alpha
        // Dims the host window, not the popup, and needs the context to be an Activity, or the
        // cast throws.
        val alphaContext = context as Activity
        val alphaWindow = alphaContext.window!!
        val alphaWindLP = alphaWindow.attributes
        alphaWindLP.alpha = alpha
        alphaWindow.attributes = alphaWindLP
        return this
    }

    fun setOutsideTouchable(isTouchable: Boolean): PopupBuilder {
        // Outside touch and focus both follow the flag, and a transparent background drawable is
        // set alongside them.
        popupWindow?.setBackgroundDrawable(ColorDrawable(0))
        popupWindow?.isOutsideTouchable = isTouchable
        popupWindow?.isFocusable = isTouchable
        return this
    }

    fun showAtLocation(view: View, gravity: Int = Gravity.BOTTOM, x: Int = 0, y: Int = 0): PopupBuilder {
        popupWindow?.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        popupWindow?.showAtLocation(view, gravity, x, y)
        return this
    }

    fun setButtonClickListeners(onClickListener: View.OnClickListener, vararg viewIds: Int): PopupBuilder {
        this.clickListener = onClickListener
        if (viewIds.isNotEmpty()) {
            for (viewId in viewIds) {
                val view = findView<View>(viewId)
                // Ids not found in the content view are skipped. A click runs the caller's
                // listener first and then dismisses the popup.
                view?.setOnClickListener(View.OnClickListener { pView ->
                    onClickListener.onClick(pView)
                    popupWindow?.dismiss()
                })
            }
        }
        return this
    }

    fun <T> findView(viewId: Int): T? {
        return contentView?.findViewById<View>(viewId) as? T
    }

    fun dismiss() {
        popupWindow?.dismiss()
    }

    private fun onDismissed() {
        if (this.alpha != -1.0f) {
            setBackgroundAlpha(1.0f)
        }
        singleListener?.accept(1)
    }

    fun setSingleListener(singleListener: KeyWordListener<Int>): PopupBuilder {
        this.singleListener = singleListener
        return this
    }
}
