package com.talletor.ipole.ui.post.view

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.PubPostBean

interface AddPostView : BaseView {

    /**
     * The published or updated post; an update may bring no data back.
     */
    fun addPost(datas: PubPostBean?)

}
