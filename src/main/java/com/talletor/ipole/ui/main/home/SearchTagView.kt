/*
 * Declares a single callback that delivers search tags for the home screen.
 */
package com.talletor.ipole.ui.main.home

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.SearchTag

interface SearchTagView : BaseView {
    fun searchHomeTag(tags: List<SearchTag>?)
}
