/*
 * Declares the searchFrame callback, which receives a nullable list of SearchHistory entries.
 */
package com.talletor.ipole.ui.search

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.SearchHistory

import java.util.ArrayList

interface SearchHistoryView : BaseView {

    fun searchFrame(data: ArrayList<SearchHistory>?)

}
