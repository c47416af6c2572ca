/*
 * Holds a start and end offset and answers position checks on them: overlap, containment, equality
 * in either order, and which edge lies nearer an edit position.
 */
package com.talletor.ipole.widget.mention

class TextRange(private var start: Int, private var end: Int) {

    fun getStart(): Int {
        return start
    }

    fun getEnd(): Int {
        return end
    }

    //判断区域是否重合
    fun overlaps(start: Int, end: Int): Boolean {
        // Each given offset is tested strictly inside the range. For range 2..6, the call (2, 6)
        // gives false, but (3, 8) gives true because 3 lies inside.
        return this.start + 1 <= start && this.end - 1 >= start || this.start + 1 <= end && this.end - 1 >= end
    }

    fun containsRange(start: Int, end: Int): Boolean {
        return this.start <= start && this.end >= end
    }

    fun matchesEitherOrder(start: Int, end: Int): Boolean {
        return this.start == start && this.end == end || this.start == end && this.end == start
    }

    fun nearestEdge(editPosition: Int): Int {
        // Compares the distance to each edge, and ties go to end: for range 2..6, position 4 gives
        // 6.
        return if (editPosition - start - (end - editPosition) >= 0) end else start
    }
}
