package com.talletor.ipole.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.listener.KeyWordListener

/**
 * Lays its children out left to right and starts a new line when the next one does not fit (the
 * wrapping part of a flexbox). setTagData fills it with "#name" chips.
 */
open class MyFlexboxLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ViewGroup(context, attrs, defStyleAttr) {

    private val spacing = (8 * resources.displayMetrics.density).toInt()

    /**
     * One chip per tag; a tap passes that tag's id to listener.
     */
    fun setTagData(tags: List<Tags>?, listener: KeyWordListener<in Int>) {
        removeAllViews()
        tags?.forEach { tag -> addChip("#${tag.name ?: ""}", false) { listener.accept(tag.id ?: 0) } }
    }

    protected fun addChip(text: String, highlighted: Boolean, onClick: () -> Unit) {
        val chip = TextView(context)
        chip.text = text
        chip.textSize = 12f
        chip.setTextColor(Color.parseColor(if (highlighted) "#4D8FCC" else "#333333"))
        chip.setBackgroundColor(Color.parseColor("#F2F2F2"))
        chip.setPadding(spacing, spacing / 2, spacing, spacing / 2)
        chip.setOnClickListener { onClick() }
        addView(chip)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var width = 0
        var height = 0
        var lineWidth = 0
        var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            if (lineWidth > 0 && lineWidth + spacing + child.measuredWidth > maxWidth) {
                width = maxOf(width, lineWidth)
                height += lineHeight + spacing
                lineWidth = child.measuredWidth
                lineHeight = child.measuredHeight
            } else {
                lineWidth += (if (lineWidth > 0) spacing else 0) + child.measuredWidth
                lineHeight = maxOf(lineHeight, child.measuredHeight)
            }
        }
        width = maxOf(width, lineWidth)
        height += lineHeight
        setMeasuredDimension(resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val right = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            if (x > paddingLeft && x + child.measuredWidth > right) {
                x = paddingLeft
                y += lineHeight + spacing
                lineHeight = 0
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + spacing
            lineHeight = maxOf(lineHeight, child.measuredHeight)
        }
    }
}
