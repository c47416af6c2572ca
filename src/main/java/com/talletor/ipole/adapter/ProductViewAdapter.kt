/*
 * Shows each HeadPicture as a screen-wide page with a placeholder image, reporting taps on a
 * picture to a callback registered through setOnClickListenter. instantiateItem inflates the page,
 * wires the click, sizes the image from the stored dimensions and adds the view, which is returned
 * as its own key for isViewFromObject and destroyItem.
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
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.utils.GlideUtils
import com.talletor.ipole.utils.ScreenUtils

class ProductViewAdapter(context: Context, lists: List<HeadPicture>) : PagerAdapter() {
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
        // The field is read when the tap happens, so a callback set after pages were built still
        // receives it; with none set the tap is ignored.
        photoView.setOnClickListener {
            codeDataListener?.callBack(position, it)
        }
        val url = lists[position].path
        val max = ScreenUtils.getScreenWidth()
        try {
            //宽度比值
            var widthRatio = 1f
            val w = lists[position].width
            val h = lists[position].height
            // Height over width; for 800×1200 on a 720-pixel screen this is 1.5, giving a 720×1080
            // view, while a width of 0 keeps 1 and a square.
            if (w > 0) {
                widthRatio = h / w.toFloat()
            }
            if (widthRatio > 0) {
                val params = ViewPager.LayoutParams().apply {
                    width = max
                    height = (max * widthRatio).toInt()
                }
                photoView.layoutParams = params
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        GlideUtils.loadImageWithPlaceholder(context, AppConfig.toSafeName(url), R.mipmap.tabbar_translation, photoView)
        container.addView(view)
        return view
    }

    private var codeDataListener: ResultCallback<View>? = null

    fun setOnClickListenter(codeDataListener: ResultCallback<View>) {
        this.codeDataListener = codeDataListener
    }
}
