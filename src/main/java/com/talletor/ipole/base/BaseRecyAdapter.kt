package com.talletor.ipole.base

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * RecyclerView adapter over a list the caller keeps (and changes, then notifies). Header views
 * come first; positions handed to convert and to the listeners are indexes into datas.
 */
abstract class BaseRecyAdapter<T>(protected val context: Context?, private val datas: List<T>?) :
        RecyclerView.Adapter<BaseViewHolder>() {

    private val headerViews = ArrayList<View>()
    private var childClickListener: OnItemChildClickListener? = null
    private var childViewIds: IntArray = IntArray(0)
    private var itemClickListener: OnItemClickListener? = null
    /** The item type whose rows get child clicks; -1 for every type. */
    private var itemTypesInItem = -1

    /** Layout of the rows of the given item type. */
    abstract fun getLayoutViewId(viewType: Int): Int

    abstract fun convert(holder: BaseViewHolder, item: T, position: Int)

    /** Item type of the row at a datas index; 0 unless overridden. */
    open fun getItemType(position: Int): Int {
        return 0
    }

    fun addHeaderView(view: View) {
        headerViews.add(view)
        notifyItemInserted(headerViews.size - 1)
    }

    fun setItemTypesInItem(type: Int) {
        itemTypesInItem = type
    }

    /**
     * Clicks on the views with viewIds in each row go to listener; with no ids, clicks on every
     * clickable view of the row.
     */
    fun setOnViewInItemClickListener(listener: OnItemChildClickListener, vararg viewIds: Int) {
        childClickListener = listener
        childViewIds = viewIds
        notifyDataSetChanged()
    }

    fun setOnRecyclerViewItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return headerViews.size + (datas?.size ?: 0)
    }

    override fun getItemViewType(position: Int): Int {
        return if (position < headerViews.size) HEADER_TYPE + position else getItemType(position - headerViews.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        if (viewType >= HEADER_TYPE) {
            return BaseViewHolder(headerViews[viewType - HEADER_TYPE])
        }
        return BaseViewHolder(LayoutInflater.from(parent.context).inflate(getLayoutViewId(viewType), parent, false))
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (position < headerViews.size) return
        val index = position - headerViews.size
        val itemListener = itemClickListener
        if (itemListener != null) {
            holder.itemView.setOnClickListener { v -> dataIndex(holder)?.let { itemListener.onItemClick(v, it) } }
        }
        val childListener = childClickListener
        if (childListener != null && (itemTypesInItem < 0 || holder.itemViewType == itemTypesInItem)) {
            val click = View.OnClickListener { v -> dataIndex(holder)?.let { childListener.onItemChildClick(v, it) } }
            if (childViewIds.isNotEmpty()) {
                childViewIds.forEach { holder.itemView.findViewById<View>(it)?.setOnClickListener(click) }
            } else {
                setOnClickableViews(holder.itemView, click)
            }
        }
        // Runs last, so listeners that convert sets itself are kept.
        convert(holder, datas!![index], index)
    }

    private fun dataIndex(holder: BaseViewHolder): Int? {
        val index = holder.adapterPosition - headerViews.size
        return if (index >= 0) index else null
    }

    private fun setOnClickableViews(view: View, click: View.OnClickListener) {
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                if (child.isClickable) child.setOnClickListener(click)
                setOnClickableViews(child, click)
            }
        }
    }

    fun interface OnItemChildClickListener {
        fun onItemChildClick(view: View, position: Int)
    }

    fun interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    companion object {
        private const val HEADER_TYPE = 100000
    }
}
