package com.talletor.ipole.ui.product

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.CommentsBean

import java.util.ArrayList

interface ProductCommentsView : BaseView {

    /**
     * The comment list may be null.
     */
    fun listComments(totalPage: Int, datas: ArrayList<CommentsBean>?)

}
