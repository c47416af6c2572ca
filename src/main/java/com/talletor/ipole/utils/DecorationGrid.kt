/*
 * Insets and paints the gaps between grid cells of a RecyclerView. getItemOffsets gives each cell
 * a dividerHeight gap on its right and bottom, and on its outer edges only when the matching
 * leftAll, topAll, rightAll or bottomAll flag is set; onDraw fills the same gaps with one paint.
 * Both methods use the same row and column tests. These treat positions as filling rows left to
 * right, with each item in one span, and take the span count from the layout manager. The paint
 * exists only when a nonzero color resource was given, so with 0 the gaps are reserved but left
 * unpainted.
 */
package com.talletor.ipole.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View

class DecorationGrid(
        private val context: Context, private val dividerHeight: Int, dividerColor: Int,
        private val leftAll: Boolean, private val topAll: Boolean, private val rightAll: Boolean, private val bottomAll: Boolean
) : RecyclerView.ItemDecoration() {
    /**
     * Null when dividerColor is 0; onDraw then returns at once.
     */
    private val dividerPaint: Paint?

    /**
     * 带上下边
     */
    constructor(context: Context, dividerHeight: Int, dividerColor: Int, topAll: Boolean, bottomAll: Boolean) : this(context, dividerHeight, dividerColor, true, topAll, true, bottomAll)

    init {
        // dividerColor is a color resource ID resolved through ContextCompat, not a color value.
        if (dividerColor != 0) {
            dividerPaint = setPaint(context, dividerColor)
        } else dividerPaint = null
    }

    private fun setPaint(context: Context, colorRes: Int): Paint {
        val paint = Paint()
        paint.color = ContextCompat.getColor(context, colorRes)
        paint.isAntiAlias = true
        return paint
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // Layout position of this child; the row and column tests below all work from it.
        val childPosition = parent.getChildLayoutPosition(view)//item position
        // With no adapter itemCount is 0, which makes isBottomRow true for every position.
        val itemCount = parent.adapter?.itemCount ?: 0 //总item数量
        val spanCount = getSpanCount(parent) // 总列数
        // Example: spanCount 3 and 6 items. Position 5 is in the last column (6 % 3 == 0), so its
        // right inset is 0 unless rightAll. It is in the bottom row (5 >= 3), so its bottom inset
        // is 0 unless bottomAll.
        outRect.set(
                if (leftAll && isLeftColumn(childPosition, spanCount)) dividerHeight else 0, // 最左侧
                if (topAll && isTopRow(childPosition, spanCount)) dividerHeight else 0, // 最上
                if (!rightAll && isRightColumn(childPosition, spanCount)) 0 else dividerHeight, // 边框
                if (!isBottomRow(childPosition, itemCount, spanCount) || bottomAll) dividerHeight else 0 // 下边框
        )
    }

    /**
     * 是否是第一列
     */
    private fun isLeftColumn(childPos: Int, spanCount: Int): Boolean {
        // Example with spanCount 3: positions 0, 3 and 6 are in the first column; with spanCount 1
        // every position is.
        return childPos % spanCount == 0
    }

    /**
     * 是否是最后一列
     */
    private fun isRightColumn(childPos: Int, spanCount: Int): Boolean {
        // Adding 1 makes the last column match: with spanCount 3, positions 2, 5 and 8.
        return (childPos + 1) % spanCount == 0
    }

    /**
     * 获取列数
     */
    private fun getSpanCount(parent: RecyclerView?): Int {
        // Any other layout manager, or none, gives 1, so the grid logic treats the list as a
        // single column.
        if(parent?.layoutManager is GridLayoutManager) {
            return (parent?.layoutManager as GridLayoutManager).spanCount
        }else if(parent?.layoutManager is StaggeredGridLayoutManager){
            return (parent?.layoutManager as StaggeredGridLayoutManager).spanCount
        }else{
            return  1
        }
    }

    /**
     * 判断是否是最后一行
     */
    private fun isBottomRow(pos: Int, itemCount: Int, spanCount: Int): Boolean {
        // Example: itemCount 6, spanCount 3 gives (5 / 3) * 3 = 3, so positions 3 to 5 are the last
        // row.
        return pos >= (itemCount - 1) / spanCount * spanCount
    }

    /**
     * 判断是否是最上一行
     */
    private fun isTopRow(pos: Int, spanCount: Int): Boolean {
        // True for positions 0 to spanCount - 1.
        return pos < spanCount
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        if (dividerPaint == null) {
            return
        }
        val spanCount = getSpanCount(parent)
        // i is the index among attached children; the row and column tests below use the child's
        // layout position.
        val childCount = parent.childCount
        val itemCount = parent.adapter?.itemCount ?: 0
        // Only attached children are visited, so only gaps around on-screen cells are painted.
        for (i in 0 until childCount) {
            val view = parent.getChildAt(i)
            if (view == null) {
                continue
            }
            val position = parent.getChildLayoutPosition(view)

            // Child margins are added so each strip sits outside the margin box, in the space
            // getItemOffsets reserved.
            val layoutParams = view.layoutParams as RecyclerView.LayoutParams

            // Drawn in the gap just above the first row.
            if (isTopRow(position, spanCount) && topAll) {
                c.drawRect((view.left + layoutParams.leftMargin).toFloat(), (view.top - layoutParams.topMargin - dividerHeight).toFloat(),
                        (view.right + layoutParams.rightMargin + 0F), (view.top - layoutParams.topMargin).toFloat(), dividerPaint)
            }


            // Mirrors the bottom inset: every row but the last gets a strip below each cell, and
            // the last row gets one only when bottomAll is set.
            if (isBottomRow(position, itemCount, spanCount)) {
                if (bottomAll) {
                    c.drawRect((view.left + layoutParams.leftMargin).toFloat(), (view.bottom - layoutParams.bottomMargin).toFloat(),
                            (view.right + layoutParams.rightMargin).toFloat(), (view.bottom - layoutParams.bottomMargin + dividerHeight).toFloat(), dividerPaint)
                }
            } else {
                c.drawRect((view.left + layoutParams.leftMargin).toFloat(), (view.bottom - layoutParams.bottomMargin).toFloat(),
                        (view.right + layoutParams.rightMargin).toFloat(), (view.bottom - layoutParams.bottomMargin + dividerHeight).toFloat(), dividerPaint)
            }



            // The outer left strip spans canvas x 0 to dividerHeight rather than the child's own
            // left edge, and it reaches down by dividerHeight to cover the corner below; with
            // topAll it also reaches up to cover the corner above.
            if (isLeftColumn(position, spanCount) && leftAll) {
                var top = (view.top - layoutParams.topMargin).toFloat()
                if (topAll) {
                    top -= dividerHeight
                }
                c.drawRect(0F, top, dividerHeight.toFloat(),
                        (view.bottom + layoutParams.bottomMargin + dividerHeight).toFloat(), dividerPaint)
            }

            // Outer right strip for the last column. Together with the strip below for other
            // columns, every cell gets a right strip except the last column without rightAll,
            // which matches the right inset.
            if (isRightColumn(position, spanCount) && rightAll) {
                var top = (view.top - layoutParams.topMargin).toFloat()
                if (topAll) {
                    top -= dividerHeight
                }
                c.drawRect((view.right + layoutParams.rightMargin).toFloat(), top,
                        (view.right + layoutParams.rightMargin + dividerHeight).toFloat(), (view.bottom + layoutParams.bottomMargin + dividerHeight).toFloat(), dividerPaint)
            }


            // Drawn for every child not in the last column, filling the vertical gap to
            // its right.
            var top = (view.top - layoutParams.topMargin).toFloat()
            if (topAll) {
                top -= dividerHeight
            }
            if (!isRightColumn(position, spanCount)) {
                c.drawRect((view.right + layoutParams.rightMargin).toFloat(), top,
                        (view.right + layoutParams.rightMargin + dividerHeight).toFloat(), (view.bottom + layoutParams.bottomMargin + dividerHeight).toFloat(), dividerPaint)
            }

        }

    }


    /**
     * Only calls the default; nothing is painted over the items.
     */
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
    }

}
