/*
 * Declares callbacks for a post detail and its formatted duration, both nullable.
 */
package com.talletor.ipole.ui.post.view

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.PostDetailNewBean

interface PostDetailNewView : BaseView {

    fun post(postDetailNewBean: PostDetailNewBean?)

    fun formatDuring(during: String?)
}
