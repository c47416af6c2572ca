/*
 * A vertical list of reply comments that reuses its existing child rows, inflates the rows it
 * lacks and drops the extra ones on each setData call. Each row keeps its ReplyViewHolder in the
 * view's tag, so the view lookups run only once per row. Like, dislike, reply, more and avatar
 * clicks all go to the caller's ResultCallback with the row index. An @-name reported by the row
 * text is looked up in that comment's ats list by toDetail, which opens a page. A null or empty
 * list removes every row and hides the view.
 */
package com.talletor.ipole.widget

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.os.Build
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

/**
 * Description: 跟贴视图容器，如果个数<=0则隐藏自身
 */
class CommentPostReplyView2 : LinearLayout {
    /**
     * Copy of the last list given to setData, cleared and refilled on each call so that index i
     * matches child row i.
     */
    private var datas:ArrayList<PostReplyComment?>? = ArrayList()

    constructor(context: Context,):super(context) {
        init()
    }
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        init()
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr:Int): super(context, attrs, defStyleAttr) {
        init()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr:Int, defStyleRes:Int): super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }

    /**
     * Falls back to 0 when datas is null.
     */
    private fun getListSize(): Int {
        return datas?.size ?: 0
    }

    private fun init() {
        orientation = LinearLayout.VERTICAL
    }

    /**
     * The loop covers the larger of the row count and the item count. For example, 2 rows and 4
     * items inflate rows 2 and 3, while 5 rows and 3 items reach i = 3, remove rows 3 and 4, and
     * stop. myId decides whether the reply button is shown.
     */
    fun setData(list:List<PostReplyComment?>?,codeDataListener: ResultCallback<View>, myId:Int?){
        if (list.isNullOrEmpty()){
            removeAllViews()
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        datas?.clear()
        datas?.addAll(list)
        val listSize = getListSize()
        // This local hides the property of the same name, so only the later this.childCount reads
        // the live row count.
        var childCount = childCount
        //如果数据比子项少
        val currentIsMore = (childCount > listSize)
        if (!currentIsMore){
            childCount = listSize
        }
        var childView:View?
        for (i in 0 until childCount){
            childView = getChildAt(i)
            if (childView == null){
                // With a null parent the XML root's layout params are dropped, and addView gives
                // the row LinearLayout's default params.
                childView = LayoutInflater.from(context).inflate(R.layout.item_comment_reply2, null)
                addView(childView)
            }
            //处理多余的删除
            if (currentIsMore && i > (listSize - 1)) {
                // Uses the live count: with 5 rows and 3 items this is removeViews(3, 2).
                removeViews(listSize, this.childCount - listSize)
                break
            }
            val data = datas?.get(i) ?: return
            val userId = data.userId?:0
            val state = data.state
            val ats = data.ats
            val userName = data.userName.orEmpty()
            val content = data.content.orEmpty()
            val info = "$userName $content"
            // Reuses the holder stored in the row's tag, or creates one and stores it on first
            // use.
            val holder = (childView!!.tag as ReplyViewHolder?) ?: ReplyViewHolder(childView).also {
                childView.tag = it
            }
            GlideUtils.loadImageWithPlaceholder(context, AppConfig.toSafeString(data.headPic),R.mipmap.header,holder.avatar)
            val createTime = data.created?: 0L
            holder.createTime.text = DateFormatter.formatRelativeTime(createTime)
            holder.likeCheck.text = data.likeCount.toString()
            holder.dislikeCheck.text = data.unLikeCount.toString()
            // A state of 1 checks like, 2 checks dislike, and any other value leaves both
            // unchecked.
            holder.likeCheck.isChecked = state == 1
            holder.dislikeCheck.isChecked = state == 2
            // The reply button is hidden only when myId is given and equals the comment author's
            // id, with a missing author id read as 0.
            holder.commentCheck.setVisible(myId == null || userId !=  myId)

            /**点击@用户跳转**/
            holder.content.setBackListener(object : KeyWordListener<String> {
                override fun accept(data: String) {
                    // ats is captured per row, so the lookup uses this comment's own mention list.
                    toDetail(data,ats)
                }
            })
            /**触发头像点击**/
            holder.content.setBackListener0(AvatarClickListener(holder))
            //设置用户名字体
            holder.content.setUserName(userName)
            //设置内容
            holder.content.setText(info)
            /**监听点赞**/
            holder.likeCheck.setOnClickListener{ v ->codeDataListener.callBack(i,v)}
            /**监听踩**/
            holder.dislikeCheck.setOnClickListener{ v ->codeDataListener.callBack(i,v)}
            /**监听回复**/
            holder.commentCheck.setOnClickListener{ v ->codeDataListener.callBack(i,v)}
            /**监听更多**/
            holder.moreCheck.setOnClickListener{ v -> codeDataListener.callBack(i,v)}

            /**监听头像点击**/
            holder.avatar.setOnClickListener { codeDataListener.callBack(i,it) }
        }
    }

    @Synchronized
    private fun toDetail(string: String, ats:List<Ats?>?) {
        if (string.contains("@") && string.length > 1) {
            val temp = string.substring(1)
            var shopId:Int?
            var intent:Intent
            ats?.let {
                for (at in it){
                    shopId = at?.userId
                    if (at?.userName == temp) {
                        intent = if (shopId == UserSession.userId){
                            Intent(context, UserMainActivity::class.java)
                        } else {
                            Intent(context, ShopDetailActivity::class.java)
                        }
                        intent.putExtra("userId", shopId ?: 0)
                        context.startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * Finds the row's child views by id once, when it is built, and is then kept in the row's tag.
     */
    class ReplyViewHolder(convertView: View){
        /**头像**/
        lateinit var avatar: PrettyImageView
        /**时间**/
        lateinit var createTime: TextView
        /**内容**/
        lateinit var content: MyEmojiAppTextView
        /**点赞**/
        lateinit var likeCheck: CheckBox
        /**踩**/
        lateinit var dislikeCheck: CheckBox
        /**回复**/
        lateinit var commentCheck: CheckBox
        /**更多**/
        lateinit var moreCheck: CheckBox
        init {
            with(convertView){
                avatar = findViewById(R.id.pivUser)
                createTime = findViewById(R.id.tvCreateTime)
                content = findViewById(R.id.tvContent)
                likeCheck = findViewById(R.id.cbLike)
                dislikeCheck = findViewById(R.id.cbDisLike)
                commentCheck = findViewById(R.id.cbComment)
                moreCheck = findViewById(R.id.cbMore)
            }
        }
    }
}
