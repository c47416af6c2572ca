/*
 * Shows a vertical stack of comment replies, with one row inflated from item_comment_reply for
 * each reply. setData copies the replies into datas and walks the current child rows by position.
 * It binds existing rows, appends new rows when there are more replies than rows, and removes
 * surplus rows when there are fewer. Each row keeps a CommentReplyViewHolder in its tag. Its like,
 * dislike and more boxes report clicks to the given callback with the row position and the clicked
 * view.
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
import com.talletor.ipole.bean.GoodsCommentReply
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.utils.DateFormatter
import com.talletor.ipole.utils.GlideUtils

class CommentReplyView : LinearLayout {
    private var datas: ArrayList<GoodsCommentReply>? = null

    /**
     * Returns 0 when datas is null or empty, and otherwise its size.
     */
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

    /**
     * All constructors call this after super, so the rows always stack vertically whichever
     * constructor the layout system uses.
     */
    private fun init() {
        orientation = LinearLayout.VERTICAL
    }

    /**
     * 设置展示的数据
     *
     * @param list             [GoodsCommentReply]
     * @param codeDataListener 监听器
     */
    fun setData(list: List<GoodsCommentReply>?, codeDataListener: ResultCallback<View>) {
        // A null or empty list returns at once, so rows bound by an earlier call stay on screen
        // unchanged.
        if (list == null || list.isEmpty()) {
            return
        }
        if (datas == null) {
            datas = ArrayList()
        }
        datas!!.clear()
        // The replies are copied into datas, so any List implementation can be passed.
        datas!!.addAll(list)
        val mSize = listSize
        // Existing child views are reused; those beyond the data size are removed
        var showSize = childCount
        val mIsBeyondSize = showSize > mSize
        if (!mIsBeyondSize) {
            showSize = mSize
        }
        for (pos in 0 until showSize) {
            // Surplus rows are always read at index mSize, because each removal shifts the next
            // row down. For example, with 5 rows and 3 replies, pos 3 and pos 4 both read index 3,
            // which removes the old fourth row and then the old fifth.
            var view = getChildAt(if (mIsBeyondSize && pos > mSize - 1) mSize else pos)
            // A null child means pos is past the last existing row, so a fresh row is inflated and
            // appended at exactly that index.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_comment_reply, null)!!
                addView(view)
            }
            if (mIsBeyondSize && pos > mSize - 1) {
                removeView(view)
                continue
            }
            val commentReply = datas!![pos]
            val state = commentReply.state
            // The holder is cached in the view tag, so a reused row skips the findViewById
            // lookups.
            var holder: CommentReplyViewHolder? =
                view.getTag() as CommentReplyViewHolder?
            if (holder == null) {
                holder = CommentReplyViewHolder(view)
                view.setTag(holder)
            }
            GlideUtils.loadImageWithPlaceholder(
                context,
                AppConfig.toSafeString(commentReply.head_pic),
                R.mipmap.header,
                holder.avatar
            )
            holder.content.text = commentReply.content ?: ""
            // A missing creation time is formatted as 0L rather than being skipped.
            val createTime = commentReply.created ?: 0L
            holder.createTime.text = DateFormatter.formatRelativeTime(createTime)
            holder.userName.text = commentReply.name ?: ""
            holder.likeBox.text = commentReply.likeCount.toString()
            holder.dislikeBox.text = commentReply.unLikeCount.toString()
            // State 1 checks like and state 2 checks dislike; any other value leaves both
            // unchecked.
            holder.likeBox.isChecked = state == 1
            holder.dislikeBox.isChecked = state == 2

            // Listeners are replaced on every bind, so each one captures the pos that the row
            // shows now.
            holder.likeBox.setOnClickListener {
                codeDataListener.callBack(pos, it)
            }
            holder.dislikeBox.setOnClickListener {
                codeDataListener.callBack(pos, it)
            }
            holder.moreBox.setOnClickListener {
                codeDataListener.callBack(pos, it)
            }
        }
    }
}
