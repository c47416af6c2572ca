/*
 * A vertical list of follow-up posts, shown one text row per post, with rows reused, inflated or
 * trimmed in the same way as the reply view. setData stores a View callback and runs update.
 * setBackListener stores a String callback. Both callbacks are read when an event fires, so they
 * take effect on rows that are already bound. In each row, an empty keyword from the text goes to
 * the View callback with the text view, and a non-empty one goes to the String callback. A null or
 * empty list hides the view but keeps its rows for later reuse.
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
import com.talletor.ipole.bean.PostReply
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback

/**
 * Description: 跟贴视图容器，如果个数<=0则隐藏自身
 */
class CommentPostView : LinearLayout {
    /**
     * Stays null until the first non-empty update, and is then cleared and refilled on each
     * update.
     */
    private var datas: ArrayList<PostReply?>? = null
    private var codeDataListener: ResultCallback<View>? = null
    /**
     * Receives @-keywords and the "CommentBy" marker, each with the row index.
     */
    private var codeDataListener1: ResultCallback<String>? = null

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

    private fun getListSize(): Int {
        return datas?.size ?: 0
    }

    private fun init() {
        // datas is still null during construction, so a new view always starts hidden.
        if (getListSize() == 0){
            visibility = View.GONE
        }
        orientation = LinearLayout.VERTICAL
    }

    fun setData(list:ArrayList<PostReply?>?,codeDataListener: ResultCallback<View>){
        this.codeDataListener = codeDataListener
        update(list)
    }

    fun setBackListener(codeDataListener1: ResultCallback<String>){
        this.codeDataListener1 = codeDataListener1
    }

    /**
     * 对外开放
     */
    fun update(list:ArrayList<PostReply?>?){
        // Unlike the reply view, this only hides the container; the existing rows stay and are
        // rebound by the next non-empty update.
        if (list.isNullOrEmpty()){
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        if (datas == null){
            datas = ArrayList()
        } else {
            datas!!.clear()
        }
        datas!!.addAll(list!!)
        /**数据数量**/
        val listSize = getListSize()
        /**总子项数量**/
        var childCount = childCount
        //如果数据比子项少
        val currentIsMore = (childCount > listSize)

        if (!currentIsMore){
            childCount = listSize
        }
        var childView: View?
        for (i in 0 until childCount){
            childView = getChildAt(i)
            if (childView == null){
                childView = LayoutInflater.from(context).inflate(R.layout.item_post_detail_comment, null).also {
                    it.setOnClickListener { getListSize() }
                    addView(it)
                }
            }

            //处理多余的删除
            if (currentIsMore && i > (listSize - 1)) {
                // With 4 rows and 2 items, this runs at i = 2 and removes rows 2 and 3.
                removeViews(listSize, this.childCount - listSize)
                break
            }
            // A null post gives an empty name and content, so the row text is a single space.
            val data = datas!![i]
            val userName = data?.userName.orEmpty()
            val content = data?.content.orEmpty()
            val info = "$userName $content"
            val holder = (childView!!.tag as PostReplyViewHolder?) ?: PostReplyViewHolder(childView).also {
                childView.tag = it
            }
            holder.content.setBackListener0(object : KeyWordListener<String>{
                override fun accept(data:String) {
                    // Only a non-empty keyword sends the fixed "CommentBy" string with the row
                    // index.
                    if(data.isNotEmpty()) codeDataListener1?.callBack(i,"CommentBy")
                }
            })
            holder.content.setBackListener(object : KeyWordListener<String>{
                override fun accept(data:String) {
                    if (data.isEmpty()){

                        /**监听点击文字**/
                        codeDataListener?.callBack(i,holder.content)
                    } else {

                        /**监听点击@文字**/
                        codeDataListener1?.callBack(i,data)
                    }
                }
            })
            //设置用户名字体
            holder.content.setUserName(userName)
            //设置内容
            holder.content.setText(info)
        }
    }

    /**
     * Keeps only the text view, looked up once and cached in the row's tag.
     */
    class PostReplyViewHolder(convertView: View){
        lateinit var content: MyEmojiAppTextView
        init {
            with(convertView){
                content = findViewById<MyEmojiAppTextView>(R.id.tvContent)
            }
        }
    }
}
