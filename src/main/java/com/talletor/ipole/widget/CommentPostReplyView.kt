/*
 * Renders the replies to a post comment as a vertical stack of rows, reusing existing child rows
 * and their cached ViewHolder tags instead of rebuilding them. setData copies the list into datas,
 * then walks max(childCount, size) positions: it inflates missing rows, binds each reply, and
 * removes rows left over from an earlier, longer list. Clicks on a row's buttons, avatar and name
 * go to the caller's ResultCallback with the row index. Taps on an @mention in the content go
 * through toDetail, which opens an activity for the matching user.
 */
package com.talletor.ipole.widget

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import com.talletor.base.ext.setVisible
import com.talletor.ipole.R
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.bean.Ats
import com.talletor.ipole.bean.PostReplyComment
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.shop.ShopDetailActivity
import com.talletor.ipole.ui.userinfo.UserMainActivity
import com.talletor.ipole.utils.DateFormatter
import com.talletor.ipole.utils.GlideUtils

// 帖子评论的回复列表
class CommentPostReplyView : LinearLayout {

    /**
     * Holds a copy of the last non-empty list given to setData; it is private and never reassigned
     * here, so it stays non-null.
     */
    private var datas: ArrayList<PostReplyComment>? = ArrayList()

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }


    /**
     * Returns 0 for a null or empty datas, otherwise its size.
     */
    private fun getListSize(): Int {
        return if (datas.isNullOrEmpty()) 0 else datas!!.size
    }

    /**
     * All four constructors call this, so replies always stack vertically.
     */
    private fun init() {
        orientation = LinearLayout.VERTICAL
    }

    /**
     * 设置数据
     *
     * @param codeDataListener 索引/事件
     */
    fun setData(list: List<PostReplyComment>?, codeDataListener: ResultCallback<View>, postUid: Int?) {
        // Null or empty input clears every row and hides the view, but datas keeps the previous
        // list.
        if (list.isNullOrEmpty()) {
            removeAllViews()
            visibility = View.GONE
            return
        }

        visibility = View.VISIBLE
        datas?.clear()
        datas?.addAll(list)

        val size = getListSize()
        val childCount = childCount
        // isAdd means more rows exist than replies. Example: 5 children and 3 replies give max 5,
        // and at i = 3 and 4 the child at index 3 is removed each time.
        val isAdd = childCount > size
        val max = if (isAdd) childCount else size
        //遍历设置Item
        for (i in 0 until max) {
            //着复用
            //多余的行移除后，后面的行会前移，因此多余部分总是取下标为 size 的行
            var row = getChildAt(if (isAdd && i > size - 1) size else i)
            // A row is missing only when the list grew past childCount; it is appended at the end,
            // so its index equals i.
            if (row == null) {
                row = LayoutInflater.from(context).inflate(R.layout.item_comment_reply, null)
                addView(row)
            }

            if (isAdd && i > size - 1) {
                //remove多余
                removeView(row)
                continue
            }

            // If datas were null, binding would stop here for every remaining row, not just this
            // one.
            val comment = datas?.get(i) ?: return
            val uId = comment.userId ?: 0
            val state = comment.state
            val ats = comment.ats
            val content = comment.content ?: ""

            // The holder is kept in the row's tag, so findViewById runs once per inflated row.
            var holder = row.tag as ViewHolder?
            if (holder == null) {
                holder = ViewHolder(row)
                row.tag = holder
            }

            GlideUtils.loadImageWithPlaceholder(context, AppConfig.toSafeString(comment.headPic), R.mipmap.header, holder.avatar)
            holder.createTime.text = DateFormatter.formatRelativeTime(comment.created ?: 0L)
            holder.userName.text = comment.userName ?: ""
            holder.likeCheckBox.text = "${comment.likeCount}"
            holder.dislikeCheckBox.text = "${comment.unLikeCount}"
            // A state of 1 checks like and 2 checks dislike; any other value unchecks both.
            holder.likeCheckBox.isChecked = state == 1
            holder.dislikeCheckBox.isChecked = state == 2

            // Hides the comment button on replies written by the post's author (postUid); when
            // postUid is null it is shown on every row.
            holder.commentCheckBox.setVisible(postUid == null || uId != postUid)

            // The listener is replaced on each bind so that it captures this reply's ats.
            holder.content.setBackListener(object : KeyWordListener<String> {
                override fun accept(data: String) {
                    // 点击@，跳转到相应的详情界面
                    toDetail(data, ats)
                }
            })

            holder.content.setText(content)

            //按钮点击事件
            holder.likeCheckBox.setOnClickListener { codeDataListener.callBack(i, it) }
            holder.dislikeCheckBox.setOnClickListener { codeDataListener.callBack(i, it) }
            holder.commentCheckBox.setOnClickListener { codeDataListener.callBack(i, it) }
            holder.moreCheckBox.setOnClickListener { codeDataListener.callBack(i, it) }
            holder.avatar.setOnClickListener { codeDataListener.callBack(i, it) }
            holder.userName.setOnClickListener { codeDataListener.callBack(i, it) }
        }

    }

    /**
     * Drops the first character of the tapped text and compares the rest with each Ats userName.
     * Every match starts an activity, so duplicate names start several. Your own userId opens
     * UserMainActivity, anyone else opens ShopDetailActivity, and a null userId is sent as 0.
     */
    @Synchronized
    private fun toDetail(content: String, ats: List<Ats>?) {
        if (!content.contains("@") || content.length <= 1)
            return

        val userName = content.substring(1)
        ats?.forEach {
            val uId = it.userId
            if (it.userName == userName) {
                val intent = if (uId != UserSession.userId) {
                    Intent(context, ShopDetailActivity::class.java)
                } else {
                    //代表自己
                    Intent(context, UserMainActivity::class.java)
                }
                intent.putExtra("userId", uId ?: 0)
                context.startActivity(intent)
            }
        }
    }

    /**
     * Looks up the child views of one item_comment_reply row.
     */
    class ViewHolder(convertView: View) {
        val avatar: PrettyImageView = convertView.findViewById(R.id.pivUser)
        val userName: TextView = convertView.findViewById(R.id.tvUserName)
        val createTime: TextView = convertView.findViewById(R.id.tvCreateTime)
        val content: MyEmojiAppTextView = convertView.findViewById(R.id.tvContent)

        val likeCheckBox: CheckBox = convertView.findViewById(R.id.cbLike)
        val dislikeCheckBox: CheckBox = convertView.findViewById(R.id.cbDisLike)
        val commentCheckBox: CheckBox = convertView.findViewById(R.id.cbComment)

        val moreCheckBox: CheckBox = convertView.findViewById(R.id.cbMore)

    }

}
