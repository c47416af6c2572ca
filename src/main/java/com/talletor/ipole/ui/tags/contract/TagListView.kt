/*
 * Callbacks a tag list screen implements: a nullable tag result plus three no-argument update
 * signals.
 */
package com.talletor.ipole.ui.tags.contract

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.TagResultBean

interface TagListView : BaseView {
    fun listTags(data: TagResultBean?)

    fun setHots()

    fun setTagsSelected()

    fun setTags()

}
