/*
 * Spaces and paints the cells of a RecyclerView grid, treating adapter position 0 as a header that
 * gets no spacing, so all grid arithmetic runs on the position minus one. getItemOffsets reserves
 * the gaps around each cell, and onDraw fills those gaps with rectangles. Both use the same
 * helpers, getSpanCount and the row and column tests, so the painted strips line up with the
 * reserved space. The four flags decide whether the outer edges of the grid get spacing, while
 * gaps between cells always get dividerHeight to the right and below a cell. Painting happens only
 * when a non-zero colour resource is given.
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

/**
 * dividerHeight is the gap in pixels, used for both horizontal and vertical gaps. dividerColor is
 * a colour resource id. With 0 the offsets still apply but nothing is painted.
 */
class MainDecorationGrid(private var context: Context,
                                 private var dividerHeight: Int,
                                 dividerColor: Int,
                                 private var leftAll: Boolean,
                                 private var topAll : Boolean,
                                 private var rightAll : Boolean,
                                 private var bottomAll : Boolean) : RecyclerView.ItemDecoration() {

    /**
     * Stays null when no colour was given, and onDraw checks this before drawing anything.
     */
    private var dividerPaint: Paint? = null

    init {
        if (dividerColor != 0) {
            dividerPaint = setPaint(context, dividerColor)
        }
    }

    // 左边和右边总是设置间距的构造函数
    constructor(context: Context,
                dividerHeight: Int,
                dividerColor: Int,
                topAll : Boolean,
                bottomAll: Boolean): this(context, dividerHeight, dividerColor, true, topAll, true, bottomAll)


    private fun setPaint(context: Context, color: Int): Paint {
        val paint = Paint()
        // The argument is a resource id, not an ARGB value, so it is resolved through
        // ContextCompat.
        paint.color = ContextCompat.getColor(context, color)
        paint.isAntiAlias = true
        return paint
    }

    /**
     * 设置item宽高的偏移量
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // 第一个位置不设置偏移, 其余位置减一后计算
        val position = parent.getChildLayoutPosition(view) - 1
        // Adapter position 0 becomes -1 here. The header therefore keeps the all-zero Rect that
        // the base call sets.
        if (position == -1)
            return
        // The adapter count includes the header, and isBottomRow allows for that.
        val itemCount = parent.adapter?.itemCount
                ?: 0                               // 总数量
        val spanCount = getSpanCount(parent)                                        // span数，列数

        // Example with spanCount 3, dividerHeight 10, all flags false and 10 adapter items.
        // Header-adjusted position 4 is not in the left column, top row or right column. It is
        // also not in the bottom row, since (10-2)/3*3 = 6 and 4 < 6. That gives (0,0,10,10).
        // Inner cells get no left offset because the cell before them provides the gap with its
        // right offset.
        outRect.set(
                if (leftAll && isLeftColumn(position, spanCount)) dividerHeight else 0,  // 左边
                if (topAll && isTopRow(position, spanCount)) dividerHeight else 0,       // 顶部
                if (rightAll || !isRightColumn(position, spanCount)) dividerHeight else 0,           // 右边
                if (isBottomRow(position, itemCount, spanCount) && !bottomAll) 0 else dividerHeight // 底部
        )
    }

    /**
     * [isLeftColumn] 是否是左列
     *
     * position % [spanCount] == 0
     */
    private fun isLeftColumn(position: Int, spanCount: Int): Boolean {
        // With spanCount 3 this matches adapter positions 1, 4 and 7, because of the header shift.
        return if (position % spanCount == 0) {
            true
        } else false
    }

    /**
     * [isRightColumn] 是否是右列
     *
     * (position + 1) % [spanCount] == 0
     */
    private fun isRightColumn(position: Int, spanCount: Int): Boolean {
        // With spanCount 3 this matches adapter positions 3, 6 and 9.
        return if ((position + 1) % spanCount == 0) {
            true
        } else false
    }

    /**
     * 得到RecyclerView 的列数
     *
     * @param parent RecyclerView
     * @return 列数
     */
    private fun getSpanCount(parent: RecyclerView?): Int {
        // 列数
        var spanCount = 1
        // Layout managers without spans fall back to 1. Every cell is then both left and right
        // column, and the grid behaves as a single column.
        if (parent != null) {
            val layoutManager = parent.layoutManager
            if (layoutManager is GridLayoutManager) {
                spanCount = layoutManager.spanCount
            } else if (layoutManager is StaggeredGridLayoutManager) {
                spanCount = layoutManager.spanCount
            }
        }
        return spanCount
    }


    /**
     * 在 RecyclerView item 绘制之前调用,可以将自定义的内容或对象绘制到画布 Canvas 上
     *
     * @param c      画布
     * @param parent RecyclerView
     * @param state  当前状态
     */
    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        // Without a paint only the spacing from getItemOffsets takes effect.
        if (dividerPaint == null) {
            return
        }
        val spanCount = getSpanCount(parent)
        val childCount = parent.childCount
        val itemCount = parent.adapter?.itemCount ?: 0

        // Nothing to draw when no children are attached.
        if (childCount-1 == -1)
            return

        for (index in 0 until childCount) {

            val childView = parent.getChildAt(index) ?: continue
            // Uses the same header shift as getItemOffsets, so each strip lands in the space that
            // was reserved for it.
            val position = parent.getChildLayoutPosition(childView) - 1
            if (position == -1)
                continue
            // The child's margins are folded into every strip edge below.
            val layoutParams = childView.layoutParams as RecyclerView.LayoutParams
            var left: Float
            var top: Float
            var right: Float
            var bottom: Float

            // The top strip fills the gap just above the child.
            if (isTopRow(position, spanCount) && topAll) {
                left = (childView.left + layoutParams.leftMargin).toFloat()
                // Spans dividerHeight above the child's top margin. This matches the top offset
                // reserved for top-row cells when topAll is set.
                top = (childView.top - layoutParams.topMargin - dividerHeight).toFloat()
                right = (childView.right + layoutParams.rightMargin).toFloat()
                bottom = (childView.top - layoutParams.topMargin).toFloat()
                c.drawRect(left, top, right, bottom, dividerPaint!!)
            }
            // The bottom strip goes under every child outside the last row. The last row gets one
            // only when bottomAll is set. Here the count passed is the adapter item count.
            if (isBottomRow(position, itemCount, spanCount)) {
                if (bottomAll) {
                    left = (childView.left + layoutParams.leftMargin).toFloat()
                    top = (childView.bottom - layoutParams.bottomMargin).toFloat()
                    right = (childView.right + layoutParams.rightMargin).toFloat()
                    bottom = (childView.bottom - layoutParams.bottomMargin + dividerHeight).toFloat()
                    c.drawRect(left, top, right, bottom, dividerPaint!!)
                }
            } else {
                left = (childView.left + layoutParams.leftMargin).toFloat()
                top = (childView.bottom - layoutParams.bottomMargin).toFloat()
                right = (childView.right + layoutParams.rightMargin).toFloat()
                bottom = (childView.bottom - layoutParams.bottomMargin + dividerHeight).toFloat()
                c.drawRect(left, top, right, bottom, dividerPaint!!)
            }

            if (isLeftColumn(position, spanCount) && leftAll) {
                // The left strip is placed from x 0 to dividerHeight, measured from the
                // RecyclerView's edge rather than the child. It reaches dividerHeight below the
                // child to cover the corner under it, and above the child too when topAll is set.
                left = 0f
                top = (childView.top - layoutParams.topMargin).toFloat()
                right = dividerHeight.toFloat()

                bottom = (childView.bottom + layoutParams.bottomMargin + dividerHeight).toFloat()
                if (topAll) {
                    top -= dividerHeight.toFloat()
                }
                c.drawRect(left, top, right, bottom, dividerPaint!!)
            }
            if (isRightColumn(position, spanCount) && rightAll) {
                // The strip starts at the child's right margin and reaches down past the cell by
                // dividerHeight to cover the bottom corner.
                left = (childView.right + layoutParams.rightMargin).toFloat()
                top = (childView.top - layoutParams.topMargin).toFloat()
                right = (childView.right + layoutParams.rightMargin + dividerHeight).toFloat()

                bottom = (childView.bottom + layoutParams.bottomMargin + dividerHeight).toFloat()
                if (topAll) {
                    top -= dividerHeight.toFloat()
                }
                c.drawRect(left, top, right, bottom, dividerPaint!!)
            }

            // 每个子View右侧的分割线
            left = (childView.right + layoutParams.rightMargin).toFloat()
            // This strip covers the right offset, extended by dividerHeight below the cell so
            // vertical and horizontal gaps meet without a hole.
            top = (childView.top - layoutParams.topMargin).toFloat()
            right = (childView.right + layoutParams.rightMargin + dividerHeight).toFloat()

            bottom = (childView.bottom + layoutParams.bottomMargin + dividerHeight).toFloat()
            // When topAll is set, the strip is lifted over the top gap as well.
            if (topAll)
                top -= dividerHeight
            // Same condition as the right offset in getItemOffsets, so paint appears only where
            // space was reserved.
            if (rightAll || !isRightColumn(position, spanCount))
                c.drawRect(left, top, right, bottom, dividerPaint!!)

        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Nothing is drawn above the items; this only delegates.
        super.onDrawOver(c, parent, state)
    }

    /**
     * 是否在最下面一行
     *
     * @param position 当前条目
     * @param childCount 总条目数
     * @param spanCount 列数
     */
    private fun isBottomRow(position: Int, childCount: Int, spanCount: Int): Boolean {
        return when {
            // True for the row of the last item; childCount includes the header, so the last
            // position is childCount - 2. For example, with 10 items (9 after the header) and
            // spanCount 3, positions 6, 7 and 8 match.
            position >= (childCount - 2) / spanCount * spanCount -> true
            else -> false
        }
    }

    /**
     * 是否在最上面一行
     *
     * @param position 当前条目
     * @param spanCount 列数
     * @return
     */
    private fun isTopRow(position: Int, spanCount: Int): Boolean {
        // Header-adjusted positions 0 to spanCount-1, which are adapter positions 1 to spanCount.
        return position < spanCount
    }


}
