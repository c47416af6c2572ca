/*
 * Reserves and paints horizontal divider strips below the rows of a vertical RecyclerView.
 * getItemOffsets gives items from position 1 on a dividerHeight gap below them, except the last
 * item unless lastBottom is set. onDraw walks the attached children and fills each such gap across
 * the parent's width, inside its horizontal padding. Each strip is split into a leftMargin-wide
 * left band, a rightMargin-wide right band and a middle band, each painted only when its color
 * resource was nonzero.
 */
package com.talletor.ipole.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Like DecorationLine, except position 0 gets no offset and no strip.
 */
class DecorationLine_follow(
        private val context: Context, leftMargin: Int, rightMargin: Int, private val dividerHeight: Int,
        leftColor: Int, rightColor: Int, middleColor: Int, private val firstTop: Boolean, private val lastBottom: Boolean) : RecyclerView.ItemDecoration() {
    /**
     * Zero unless a positive margin is passed; it is the width of the left band.
     */
    private var leftMargin = 0
    private var rightMargin = 0

    private var leftPaint: Paint? = null
    private var rightPaint: Paint? = null
    private var middlePaint: Paint? = null

    /**
     * One-color form with no side bands and lastBottom false.
     */
    constructor(context: Context, dividerHeight: Int, middleColor: Int, firstTop: Boolean) : this (context, 0, 0, dividerHeight, 0, 0, middleColor, firstTop, false)

    init {
        if (leftMargin > 0) {
            this.leftMargin = leftMargin
        }
        if (rightMargin > 0) {
            this.rightMargin = rightMargin
        }
        if (leftColor != 0) {
            this.leftPaint = setPaint(context, leftColor)
        }
        if (middleColor != 0) {
            this.middlePaint = setPaint(context, middleColor)
        }
        if (rightColor != 0) {
            this.rightPaint = setPaint(context, rightColor)
        }
    }

    private fun setPaint(context: Context, colorRes: Int): Paint {
        val paint = Paint()
        paint.color = ContextCompat.getColor(context, colorRes)
        paint.isAntiAlias = true
        return paint
    }


    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = parent.getChildLayoutPosition(view)
        // Stays null when no adapter is attached; the last-item test then cannot match, and every
        // item from position 1 gets the gap.
        var lastIndex: Int? = null
        //获取最后一个的下标
        if (position != 0) {
            val adapter = parent.adapter
            if (adapter != null) {
                lastIndex = adapter.itemCount - 1
            }
            val top = if (firstTop && position == 0) dividerHeight else 0
            if (lastIndex != null && lastIndex == position && !lastBottom) {
                return
            } else {
                // Example: dividerHeight 4, 5 items, lastBottom false: positions 1 to 3 get bottom
                // 4; positions 0 and 4 keep the zero rect from super.
                outRect.set(0, top, 0, dividerHeight)
            }
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        val childCount = parent.childCount
        // left and top are the x bounds of each strip: the left padding and the width minus the
        // right padding.
        val left = parent.paddingLeft.toFloat()
        val top = (parent.width - parent.paddingRight).toFloat()
        var bottom: View?
        for (index in 0 until childCount) {
            // Null when getChildAt returns null. Null is not 0, so such a child passes this test
            // and is then skipped by one of the checks below.
            val position = parent.getChildAt(index)?.let { parent.getChildLayoutPosition(it) }
            if (position != 0) {
                // The last adapter item gets no strip unless lastBottom is set, matching
                // getItemOffsets.
                if (position == parent.adapter?.let { it.itemCount - 1 } && !lastBottom) {
                    continue
                }
                bottom = parent.getChildAt(index)
                if (bottom == null) {
                    continue
                }
                // right is the strip's bottom y: dividerHeight below the child's bottom edge.
                val right = (bottom.bottom + dividerHeight).toFloat()
                if (position == 0 && this.firstTop) {
                    if (this.middlePaint != null) {
                        c.drawRect((left + this.leftMargin), 0.0f, (top - this.rightMargin), this.dividerHeight.toFloat(), this.middlePaint)
                    }
                    if (this.leftPaint != null) {
                        c.drawRect(left, 0.0f, (left + this.leftMargin), this.dividerHeight.toFloat(), this.leftPaint)
                    }
                    if (this.rightPaint != null) {
                        c.drawRect((top - this.rightMargin), 0.0f, top, this.dividerHeight.toFloat(), this.rightPaint)
                    }
                }
                // Bands for the strip under the child. Example: dividerHeight 4, leftMargin 8,
                // rightMargin 8, bounds 0 to 200, child bottom 50: bands 0 to 8, 8 to 192 and 192
                // to 200, all from y 50 to 54.
                if (this.leftPaint != null) {
                    c.drawRect(left, bottom.bottom.toFloat(), (left + this.leftMargin), right, this.leftPaint)
                }
                if (this.rightPaint != null) {
                    c.drawRect((top - this.rightMargin), bottom.bottom.toFloat(), top, right, this.rightPaint)
                }
                if (this.middlePaint != null) {
                    c.drawRect((left + this.leftMargin), bottom.bottom.toFloat(), (top - this.rightMargin), right, this.middlePaint)
                }
            }
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
    }
}
