package com.talletor.ipole.ui.post.view

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.PostDetailBean
import com.talletor.ipole.bean.RecommendPostBean
import com.talletor.ipole.bean.SimilarPostBean

import java.util.ArrayList

interface PostDetailView : BaseView {

    fun post(postDetailNewBean: PostDetailBean?)

    /**
     * The detail, the similar and recommend lists and the duration may all arrive as null.
     */
    fun similar(datas: ArrayList<SimilarPostBean>?)

    fun recommend(datas: ArrayList<RecommendPostBean>?)

    fun formatDuring(during: String?)
}
