/*
 * Serves a given fragment list to a ViewPager by index, titling the two tabs from string
 * resources.
 */
package com.talletor.ipole.adapter

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.talletor.ipole.R

class FollowPagerAdapter(context: Context, fm: FragmentManager,  var lists: List<Fragment>): FragmentPagerAdapter(fm) {

    var context: Context = context

    override fun getItem(i: Int): Fragment {
        return lists[i]
    }

    override fun getCount(): Int {
        return lists.size
    }

    /**
     * Holds two titles, so getPageTitle only serves positions 0 and 1; a larger position throws
     * ArrayIndexOutOfBoundsException.
     */
    private val titles = arrayOf(context.getString(R.string.user), context.getString(R.string.topic_tag))

    override fun getPageTitle(position: Int): CharSequence? {
        return titles[position]
    }

}
