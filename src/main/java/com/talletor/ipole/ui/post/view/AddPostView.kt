package com.talletor.ipole.ui.post.view

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.PubPostBean

interface AddPostView : BaseView {

    /**
     * The published post result arrives non-null.
     */
    fun addPost(datas: PubPostBean)

}
