package com.talletor.ipole.ui.product

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.CommentsBean

import java.util.ArrayList

interface ProductCommentsView : BaseView {

    /**
     * The comment list here is non-null, unlike the post comment view.
     */
    fun listComments(totalPage: Int, datas: ArrayList<CommentsBean>)

}
