/*
 * Reserves and paints horizontal divider strips between the rows of a vertically stacked
 * RecyclerView. getItemOffsets adds a dividerHeight gap below every item but the last, unless
 * lastBottom is set, and above position 0 when firstTop is set. onDraw paints a strip under each
 * attached child across the parent's width, inside its horizontal padding. Each strip is split
 * into a leftMargin-wide band, a rightMargin-wide band and a middle band between them, each drawn
 * only when its color resource was nonzero.
 */
package com.talletor.ipole.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View

class DecorationLine(
        private val context: Context, leftMargin: Int, rightMargin: Int, private val dividerHeight: Int,
        leftColor: Int, rightColor: Int, middleColor: Int, private val firstTop: Boolean, private val lastBottom: Boolean
) : RecyclerView.ItemDecoration() {
    /**
     * Stays 0 unless a positive margin is passed. It sets the width of the left band; when the
     * left color is 0 it becomes an unpainted gap before the middle band.
     */
    private var leftMargin = 0
    private var rightMargin = 0

    private var leftPaint: Paint? = null
    private var rightPaint: Paint? = null
    private var middlePaint: Paint? = null

    /**
     * One-color form: no margins, no side bands and lastBottom false, so each strip is one
     * middle-colored band.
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
        val child = parent.getChildLayoutPosition(view)
        val allChild = parent.adapter!!.itemCount - 1
        val top = if (firstTop && child == 0) dividerHeight else 0
        // The last item gets no bottom gap unless lastBottom is set, and onDraw likewise skips
        // the last adapter item.
        if (allChild == child && !lastBottom) {
            return
        } else {
            // Example: dividerHeight 2, firstTop true: position 0 gets top 2 and bottom 2, and
            // later items get bottom 2 only.
            outRect.set(0, top, 0, dividerHeight)
        }
    }


    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        val childCount = parent.childCount
        // left and top are the x bounds of every strip: the parent's left padding and its width
        // minus right padding.
        val left = parent.paddingLeft.toFloat()
        val top = (parent.width - parent.paddingRight).toFloat()

        var bottom: View?
        var index = 0
        while (index < childCount) {
            // This skips the child holding the last adapter item.
            if (parent.getChildLayoutPosition(parent.getChildAt(index)) == parent.adapter!!.itemCount - 1 && !lastBottom) {
                index++
                continue
            }
            bottom = parent.getChildAt(index)
            if (bottom == null) {
                index++
                continue
            }
            // Despite its name, right is the strip's bottom y, dividerHeight below the child's
            // bottom edge.
            val right = (bottom.bottom + dividerHeight).toFloat()
            // The top strip is drawn at canvas y 0 to dividerHeight, not relative to the child,
            // and only while position 0 is attached.
            if (parent.getChildLayoutPosition(bottom) == 0 && this.firstTop) {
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
            // Bands for the strip under the child. Example: padding 0, width 300, leftMargin 16,
            // rightMargin 16: left band 0 to 16, middle 16 to 284, right band 284 to 300.
            if (this.leftPaint != null) {
                c.drawRect(left, bottom.bottom.toFloat(), (left + this.leftMargin), right, this.leftPaint)
            }
            if (this.rightPaint != null) {
                c.drawRect((top - this.rightMargin), bottom.bottom.toFloat(), top, right, this.rightPaint)
            }
            if (this.middlePaint != null) {
                c.drawRect((left + this.leftMargin), bottom.bottom.toFloat(), (top - this.rightMargin), right, this.middlePaint)
            }
            index++
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
    }
}
