/*
 * Serves a fragment list to a ViewPager by index, titling tabs from a parallel array indexed by
 * the same position, and logs each page as it is created or destroyed.
 */
package com.talletor.ipole.adapter

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.talletor.ipole.R
import com.talletor.ipole.utils.Logger

class MainPagerAdapter(context: Context, fm: FragmentManager, private val titles: Array<String>,
    private var lists: List<Fragment>): FragmentPagerAdapter(fm) {

    private var context: Context = context

    override fun getItem(position: Int): Fragment {
        return lists[position]
    }

    override fun getCount(): Int {
        return lists.size
    }

    private fun getTabView(position: Int): View {
        val v = LayoutInflater.from(context).inflate(R.layout.icon_main, null)
        val tv = v.findViewById<TextView>(R.id.tv_title)
        val img = v.findViewById<ImageView>(R.id.iv_icon)
        tv.text = titles[position]
        return v
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }

    /**
     * 销毁object
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Logs the position first, then lets FragmentPagerAdapter detach the fragment, which stays
        // in the FragmentManager for reuse.
        Logger.error("清除",""+position)
        super.destroyItem(container, position, `object`)
    }

    /**
     * 获取object
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Logs the position; the base class reattaches a fragment already held by the
        // FragmentManager and only calls getItem when none exists.
        Logger.error("添加",""+position)
        return super.instantiateItem(container, position)
    }
}
