/*
 * Feeds a fixed list of fragments to a pager: the page count and each page come straight from the
 * fragments list, and page titles are read by position from a one-entry title array.
 */
package com.talletor.ipole.widget.croppic.fragment

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class ViewPagerAdapter(fm: FragmentManager, var fragments: ArrayList<Fragment>) : FragmentPagerAdapter(fm) {

    private var titles: Array<out String>? = arrayOf("图库")

    override fun getPageTitle(position: Int): CharSequence? {
        return titles?.get(position)
    }

    override fun getItem(position: Int): Fragment {
        return fragments.get(position);
    }

    override fun getCount(): Int {
        return fragments.size;
    }

}
