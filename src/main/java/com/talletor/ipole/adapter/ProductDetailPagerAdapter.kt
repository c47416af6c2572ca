/*
 * Adapts an optional fragment list to a ViewPager, treating a null list as zero pages, and titles
 * the first page from a string resource.
 */
package com.talletor.ipole.adapter

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup
import com.talletor.ipole.R

class ProductDetailPagerAdapter(context: Context, fm: FragmentManager, private var list: List<Fragment>?) : FragmentPagerAdapter(fm) {

    /**
     * Filled in init with two entries, so getPageTitle serves positions 0 and 1.
     */
    private var titles: Array<String>? = null
    override fun getPageTitle(position: Int): CharSequence {
       return if (titles == null){
            ""
        } else {
            titles!![position]
        }
    }

    init {
        titles = arrayOf(context.getString(R.string.detail),"")
    }

    /**
     * 获取数据
     */
    override fun getItem(position: Int): Fragment {
        // With a null list getCount reports 0, so the pager does not request items; the new empty
        // Fragment only covers a direct call.
        return if (list == null){
            Fragment()
        } else {
            list!![position]
        }
    }

    override fun getCount(): Int {
        return if (list == null) {
            0
        } else {
            list!!.size
        }
    }

    /**
     * 销毁object
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        super.destroyItem(container, position, `object`)
    }

    /**
     * 获取object
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return super.instantiateItem(container, position)
    }
}
