/*
 * Declares the callbacks that fill a product page. These cover the detail, the price text, a
 * formatted duration, the similar and recommend lists, the results for like and unlike, and a Long
 * value for postOneLoop.
 */
package com.talletor.ipole.ui.product

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.bean.ProdDetailBean
import com.talletor.ipole.bean.RecommendBean
import com.talletor.ipole.bean.SimilarBean

import java.util.ArrayList

interface ProductDetailView : BaseView {

    /**
     * Every argument in this view may be null.
     */
    fun formatDuring(during: String?)

    fun showPrice(price: String?)

    fun similar(datas: ArrayList<SimilarBean>?)

    fun recommend(datas: ArrayList<RecommendBean>?)

    fun goods(data: ProdDetailBean?)

    fun backLike(data: LikeBean?)

    fun backUnLike(data: LikeBean?)

    fun postOneLoop(value: Long?)
}
