/*
 * Builds one screen-wide image page per HeadPicture: instantiateItem inflates a view, sizes it
 * from the picture's width and height, loads the image through GlideUtils and adds it to the
 * container. Returning the view itself as the page key is what lets isViewFromObject compare by
 * equality and destroyItem remove it directly.
 */
package com.talletor.ipole.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.talletor.ipole.R
import com.talletor.ipole.bean.HeadPicture
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.utils.GlideUtils
import com.talletor.ipole.utils.ScreenUtils

class ProductLoopViewAdapter(context: Context, lists: List<HeadPicture>) : PagerAdapter() {
    var lists: List<HeadPicture> = lists
    var context: Context = context
    /**
     * 是否可用显示view
     */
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
        val view = View.inflate(context, R.layout.item_big_pic, null)
        val photoView = view.findViewById(R.id.photo_view ) as ImageView
        val url = lists[position].path
        val max = ScreenUtils.getScreenWidth()
        try {
            var ratio = 1f
            val w = lists[position].width
            val h = lists[position].height
            // A zero or negative width leaves ratio at 1, giving a square page as wide as the
            // screen.
            if (w > 0) {
                ratio = h / w.toFloat()
            }
            // Example: a 1080×540 picture on a 720-pixel screen gives ratio 0.5 and a 720×360
            // view; a height of 0 gives ratio 0, so the inflated layout's size is kept.
            if (ratio > 0) {
                val params = ViewPager.LayoutParams()

                params.width = max
                params.height = (max * ratio).toInt()
                photoView.layoutParams = params
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        GlideUtils.loadImage(context, AppConfig.toSafeName(url), photoView)
        container.addView(view)
        return view
    }
}
