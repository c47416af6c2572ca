/*
 * Reserves and paints vertical divider strips between the items of a horizontally laid out
 * RecyclerView. getItemOffsets puts a dividerHeight gap after every item except the last, unless
 * lastBottom is set, and before position 0 when firstTop is set. onDraw fills each gap with up to
 * three bands side by side: a leftMargin-wide band in the left color, a rightMargin-wide band in
 * the right color, and the middle color between them. A band is drawn only when its color resource
 * was nonzero, so the one-color constructor yields a single full-width strip.
 */
package com.talletor.ipole.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View

class DecorationHorLine(
        private val context: Context, leftMargin: Int, rightMargin: Int, private val dividerHeight: Int,
        leftColor: Int, rightColor: Int, middleColor: Int, private val firstTop: Boolean, private val lastBottom: Boolean
) : RecyclerView.ItemDecoration() {
    /**
     * Width of the left band; it stays 0 unless a positive value is given, so negative margins are
     * ignored.
     */
    private var leftMargin = 0
    private var rightMargin = 0
    /**
     * Each paint stays null when its color resource is 0, and its band is then skipped.
     */
    private var leftPaint: Paint? = null
    private var rightPaint: Paint? = null
    private var middlePaint: Paint? = null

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
        val child = parent.getChildLayoutPosition(view)
        // An adapter must be attached here; itemCount - 1 is the last adapter position.
        val allChild = parent.adapter!!.itemCount - 1
        // Despite its name, top becomes the left inset below. Example: dividerHeight 4, firstTop
        // true, 3 items, lastBottom false: position 0 gets (4, 0, 4, 0), position 1 gets (0, 0, 4,
        // 0), and position 2 keeps the zero rect from super.
        val top = if (firstTop && child == 0) dividerHeight else 0
        if (allChild == child && !lastBottom) {
            return
        } else {
            outRect.set(top, 0, dividerHeight, 0)
        }
    }


    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        val childCount = parent.childCount
        // Top padding is passed as the rect's top y below, and left (height minus bottom
        // padding) as its bottom y.
        val top = parent.paddingTop.toFloat()
        val left = (parent.height - parent.paddingBottom).toFloat()
        var bottom: View?
        var index = 0
        while (index < childCount) {
            // The child holding the last adapter item gets no strip unless lastBottom is set,
            // matching getItemOffsets.
            if (parent.getChildLayoutPosition(parent.getChildAt(index)) == parent.adapter!!.itemCount - 1 && !lastBottom) {
                index++
                continue
            }
            bottom = parent.getChildAt(index)
            if (bottom == null) {
                index++
                continue
            }
            // The child's right edge, used as the x start of the strips below.
            val right = bottom.right.toFloat()
            // The leading strip before position 0 fills the left inset. Example: dividerHeight 10,
            // leftMargin 2, rightMargin 3, child left 10: left band 0 to 2, middle 2 to 7, right
            // band 7 to 10.
            if (parent.getChildLayoutPosition(bottom) == 0 && this.firstTop) {
                if (this.middlePaint != null) {
                    c.drawRect((bottom.left - this.dividerHeight + this.leftMargin).toFloat(), top, (bottom.left - this.rightMargin).toFloat(), left, this.middlePaint)
                }
                if (this.leftPaint != null) {
                    c.drawRect((bottom.left - this.dividerHeight).toFloat(), top, (bottom.left - this.dividerHeight + this.leftMargin).toFloat(), left, this.leftPaint)
                }
                if (this.rightPaint != null) {
                    c.drawRect((bottom.left - this.rightMargin).toFloat(), top, bottom.left.toFloat(), left, this.rightPaint)
                }
            }
            // The trailing strip after the child is laid out the same way: with the same numbers
            // and right 100, the bands span 100 to 102, 102 to 107 and 107 to 110.
            if (this.leftPaint != null) {
                c.drawRect(right, top, (right + this.leftMargin), left, this.leftPaint)
            }
            if (this.rightPaint != null) {
                c.drawRect((right + this.dividerHeight - this.rightMargin), top, (right + this.dividerHeight), left, this.rightPaint)
            }
            if (this.middlePaint != null) {
                c.drawRect((right + this.leftMargin), top, (right + this.dividerHeight - this.rightMargin), left, this.middlePaint)
            }
            index++
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
    }
}
