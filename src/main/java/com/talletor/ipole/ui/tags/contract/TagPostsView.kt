/*
 * Callbacks for a tag screen, receiving the tag's info and its posts, either of which may arrive
 * as null.
 */
package com.talletor.ipole.ui.tags.contract

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.TagInfoBean
import com.talletor.ipole.bean.TagPostBean

interface TagPostsView : BaseView {


    fun tagInfo(data: TagInfoBean?)

    fun listTagPosts(data: List<TagPostBean>?)

}
