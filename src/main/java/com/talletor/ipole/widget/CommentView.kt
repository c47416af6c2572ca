/*
 * Shows a vertical stack of comments, with one row inflated from item_comment for each comment,
 * and reuses child rows the same way the reply view does. setData stores the callback and calls
 * update, which can also be called alone to rebind new data with the stored callback. Each row
 * caches a CommentViewHolder in its tag. Its like, dislike, comment, feedback and reply-count
 * controls report clicks with the row position and the clicked view.
 */
package com.talletor.ipole.widget

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.talletor.ipole.R
import com.talletor.ipole.bean.GoodsComment
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.utils.DateFormatter
import com.talletor.ipole.utils.GlideUtils

class CommentView : LinearLayout {
    private var datas: ArrayList<GoodsComment>? = null
    /**
     * This is read at click time rather than captured, so a later setData call also redirects
     * clicks from rows that are already bound.
     */
    private var codeDataListener: ResultCallback<View>? = null
    private val listSize: Int
        get() {
            if (datas == null || datas!!.size == 0) {
                return 0
            }
            return datas!!.size
        }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }

    private fun init() {
        // datas is still null during construction, so the view always starts GONE.
        if (listSize == 0) {
            visibility = View.GONE
        }
        orientation = LinearLayout.VERTICAL
    }

    /**
     * 设置展示的数据
     *
     * @param list             [GoodsComment]
     * @param codeDataListener 监听器
     */
    fun setData(list: ArrayList<GoodsComment>?, codeDataListener: ResultCallback<View>) {
        this.codeDataListener = codeDataListener
        update(list)
    }

    fun update(list: ArrayList<GoodsComment>?) {
        // A null or empty list hides the whole view and leaves the existing rows and datas as they
        // are.
        if (list == null || list.isEmpty()) {
            visibility = View.GONE
            return
        }
        if (datas == null) {
            datas = ArrayList()
        }
        datas!!.clear()
        datas!!.addAll(list)
        val mSize = listSize
        // Existing child views are reused; those beyond the data size are removed
        var showSize = childCount
        val mIsBeyondSize = showSize > mSize
        if (!mIsBeyondSize) {
            showSize = mSize
        }
        for (pos in 0 until showSize) {
            // Surplus rows are read at index mSize, because each removal shifts the next row into
            // that slot.
            var view = getChildAt(if (mIsBeyondSize && pos > mSize - 1) mSize else pos)
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_comment, null)!!
                view.setOnClickListener({
                    listSize
                })

                addView(view)
            }
            if (mIsBeyondSize && pos > mSize - 1) {
                removeView(view)
                continue
            }
            val comment = datas!![pos]
            val state = comment.state
            var holder: CommentViewHolder? =
                view.getTag() as CommentViewHolder?
            if (holder == null) {
                holder = CommentViewHolder(view)
                view.setTag(holder)
            }
            // A null reply count counts as 0. That value fills both the comment box text and the
            // view_reply format string.
            val replyNum = comment.replyCount ?: 0
            val replyTxt = context.getString(R.string.view_reply)
            val sb = String.format(replyTxt, replyNum)

            GlideUtils.loadImageWithPlaceholder(
                context,
                comment.userHeadPic,
                R.mipmap.header,
                holder.avatar
            )
            holder.content.text = comment.content ?: ""
            val createTime = comment.created ?: 0L
            holder.createTime.text = DateFormatter.formatRelativeTime(createTime)
            holder.userName.text = comment.userName ?: ""
            holder.likeBox.text = comment.likeCount.toString()
            holder.dislikeBox.text = comment.unLikeCount.toString()
            holder.likeBox.isChecked = state == 1
            holder.dislikeBox.isChecked = state == 2
            holder.commentBox.text = replyNum.toString()
            holder.repliesNum.text = sb
            // The replies label shows only for a positive count. For example, a count of 0 hides
            // it while the comment box still shows "0".
            if (replyNum > 0) {
                holder.repliesNum.visibility = View.VISIBLE
            } else {
                holder.repliesNum.visibility = View.GONE
            }
            // Only the last row hides its divider. For example, with 3 comments, pos 2 has no line
            // below it.
            if (pos == mSize - 1) {
                holder.divider.visibility = View.GONE
            } else {
                holder.divider.visibility = View.VISIBLE
            }
            // The dislike box is cleared before the callback, so like and dislike are never both
            // shown checked after a tap.
            holder.likeBox.setOnClickListener {
                holder.dislikeBox.isChecked = false
                codeDataListener?.callBack(pos, it)
            }

            holder.dislikeBox.setOnClickListener {
                holder.likeBox.isChecked = false
                codeDataListener?.callBack(pos, it)

            }
            holder.commentBox.setOnClickListener {
                codeDataListener?.callBack(pos, it)
            }
            holder.feedbackBox.setOnClickListener {
                codeDataListener?.callBack(pos, it)
            }
            holder.repliesNum.setOnClickListener {
                codeDataListener?.callBack(pos, it)
            }
        }
    }
}
