package com.talletor.ipole.ui.post.view

import com.talletor.ipole.bean.CommentsPostBean
import com.talletor.ipole.base.BaseView

interface PostCommentsView : BaseView {

    /**
     * The comment list is never null (an empty page comes as an empty list). totalPage comes with
     * it for paging.
     */
    fun listComments(totalPage: Int, datas: List<CommentsPostBean>)

}
