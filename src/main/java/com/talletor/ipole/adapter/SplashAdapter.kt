/*
 * Pages through splash entries, loading each entry's background and info image from resources;
 * only the last page swaps the info image for a next button and info text. Taps on that button
 * reach the callback set through setOnClickListenter with the page position, and each page is its
 * own view, removed directly in destroyItem.
 */
package com.talletor.ipole.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.talletor.base.ext.setVisible
import com.talletor.ipole.R
import com.talletor.ipole.bean.SplashDataBean
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.utils.GlideUtils

class SplashAdapter(context: Context, lists: List<SplashDataBean>) : PagerAdapter() {

    var lists: List<SplashDataBean> = lists
    var context: Context = context

    override fun isViewFromObject(v: View, o: Any): Boolean {
        return v == o
    }

    override fun getCount(): Int {
        return lists.size
    }

    /**
     * 销毁view
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View )
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = View.inflate(context, R.layout.item_splash, null)
        val imgPic = view.findViewById<ImageView>(R.id.photo_view)
        val imgInfo = view.findViewById<ImageView>(R.id.imgInfo)
        val tvNext = view.findViewById<TextView>(R.id.tvNext)
        val tvInfo = view.findViewById<TextView>(R.id.tv_info)
        // Read at tap time, so a callback registered after the pages exist still receives it;
        // until then taps are ignored.
        tvNext.setOnClickListener {
            codeDataListener?.callBack(position, it)
        }
        // count is lists.size; with three entries only position 2 shows tvNext and tvInfo, and
        // positions 0 and 1 show imgInfo.
        tvNext.setVisible(position == count-1)
        tvInfo.setVisible(position == count-1)
        imgInfo.setVisible(position != count-1)
        val bean = lists[position]
        // Both images come from resources.
        GlideUtils.loadResImage(context, bean.backGroup, imgPic)
        GlideUtils.loadResImage(context, bean.infoImg, imgInfo)
        container.addView(view)
        return view
    }

    private var codeDataListener: ResultCallback<View>? = null

    fun setOnClickListenter(codeDataListener: ResultCallback<View>) {
        this.codeDataListener = codeDataListener
    }
}
