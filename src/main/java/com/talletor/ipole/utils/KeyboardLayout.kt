package com.talletor.ipole.utils

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.widget.FrameLayout

/**
 * A FrameLayout that tells its listener when the soft keyboard opens or closes, judged from how much
 * of the window the keyboard covers.
 */
class KeyboardLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    interface KeyboardListener {
        fun onKeyboardStateChanged(isShown: Boolean, keyboardHeight: Int)
    }

    private var keyboardListener: KeyboardListener? = null
    private var isKeyboardShown = false

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val visible = Rect()
        rootView.getWindowVisibleDisplayFrame(visible)
        val screenHeight = rootView.height
        val keyboardHeight = screenHeight - visible.bottom
        // Less than a quarter of the screen hidden is taken as bars, not a keyboard.
        val shown = keyboardHeight > screenHeight / 4
        if (shown != isKeyboardShown) {
            isKeyboardShown = shown
            keyboardListener?.onKeyboardStateChanged(shown, if (shown) keyboardHeight else 0)
        }
    }

    fun setKeyboardListener(listener: KeyboardListener) {
        keyboardListener = listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        super.onDetachedFromWindow()
    }
}
