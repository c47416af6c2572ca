/*
 * Keeps one on/off flag that a click flips and the two toggle methods set, and redraws from that
 * flag on each invalidate. Only the click path calls the listener.
 */
package com.talletor.ipole.widget.togglebutton

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * An on/off switch drawn as a rounded track with a round knob. A tap flips it and tells the
 * listener; toggleOn() and toggleOff() set the state from code without telling it.
 */
class ToggleButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    fun interface OnToggleChanged {
        fun onToggle(on: Boolean)
    }

    private var isOn = false
    private var listener: OnToggleChanged? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val track = RectF()

    init {
        setOnClickListener {
            // The flag flips and a redraw is queued before the listener hears the new state, so a
            // listener that calls toggleOff leaves the switch off.
            isOn = !isOn
            invalidate()
            listener?.onToggle(isOn)
        }
    }

    fun toggleOn() {
        isOn = true
        invalidate()
    }

    fun toggleOff() {
        isOn = false
        invalidate()
    }

    fun setOnToggleChanged(listener: OnToggleChanged) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        // Asks for 50 x 30 dp. resolveSize keeps an exact size given by the parent and caps the
        // wish at an at-most bound; at density 3 the wish is 150 x 90 px.
        setMeasuredDimension(resolveSize((50 * density).toInt(), widthMeasureSpec), resolveSize((30 * density).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        // Half the height makes the track ends semicircles and lets the knob span the height. For
        // example, height 90 px at density 3 gives radius 45 and a knob of radius 39, centred at x
        // 45 when off or at width minus 45 when on.
        val radius = height / 2f
        track.set(0f, 0f, width.toFloat(), height.toFloat())
        paint.color = if (isOn) Color.parseColor("#4CD964") else Color.parseColor("#DCDCDC")
        canvas.drawRoundRect(track, radius, radius, paint)
        paint.color = Color.WHITE
        val knobX = if (isOn) width - radius else radius
        canvas.drawCircle(knobX, radius, radius - 2 * resources.displayMetrics.density, paint)
    }
}
