/*
 * Spaces out the items of a horizontal RecyclerView strip. Every item gets mDividerWidth pixels on
 * its right, and the first item also gets them on its left, so the ends and the gaps between items
 * all have the same width. onDraw paints nothing, so the gaps show whatever is behind the items.
 * The private helpers below work out span counts and first and last rows for grid and staggered
 * layouts.
 */
package com.talletor.ipole.utils

import android.graphics.Canvas
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View

class RecyHorDecoration(private val mDividerWidth: Int) : RecyclerView.ItemDecoration() {
    /**
     * 设置item宽高的偏移量
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = parent.getChildLayoutPosition(view)
        // Example with width 8 and three items: (8,0,8,0), (0,0,8,0), (0,0,8,0). That gives 8 px
        // at each end and 8 px between neighbours.
        outRect.set(if (position == 0) mDividerWidth else 0, 0, mDividerWidth, 0) //设定一个矩形区域：left, top, right, bottom
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)

    }

    /**
     * Returns -1 for layout managers without spans, such as a linear one.
     */
    private fun getSpanCount(parent: RecyclerView): Int {
        val layoutManager = parent.layoutManager
        return when (layoutManager) {
            is GridLayoutManager -> {
                layoutManager.spanCount
            }
            is StaggeredGridLayoutManager -> {
                layoutManager.spanCount
            }
            else -> {
                -1
            }
        }
    }

    /**
     * 是否是最后一行
     *
     * @param parent   parent
     * @param position position
     */
    private fun isLastRow(parent: RecyclerView, position: Int, spanCount: Int, itemCount: Int): Boolean {
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            val lastChildCount: Int

            // Row count rounded up. For example, 7 items in 3 spans gives 3 rows.
            lastChildCount = if (itemCount % spanCount == 0) {
                itemCount / spanCount
            } else {
                itemCount / spanCount + 1
            }

            // Rows are one-based here. Position 6 with spanCount 3 is row 3, which equals the row
            // count of 3, so it is the last row.
            val currentRow = position / spanCount + 1

            return currentRow == lastChildCount
        } else if (layoutManager is StaggeredGridLayoutManager) {
            val orientation = layoutManager.orientation
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                // 纵向
                if (position >= itemCount - itemCount % spanCount)
                    return true
            } else {
                // 水平
                if ((position + 1) % spanCount == 0) {
                    return true
                }
            }
        }
        return false
    }

    private fun isfirstRow(parent: RecyclerView, position: Int, spanCount: Int, itemCount: Int): Boolean {
        val layoutManager = parent.layoutManager
        return if (layoutManager is GridLayoutManager) {
            val currentRow = position / spanCount + 1
            // For a grid, only positions below spanCount land in row 1.
            currentRow == 1
        } else if (layoutManager is StaggeredGridLayoutManager) {
            val orientation = layoutManager.orientation
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                // 纵向
                position >= itemCount - itemCount % spanCount
            } else {
                // 水平
                (position + 1) % spanCount == 0
            }
        } else {
            false
        }
    }


}
