/*
 * Groups the selected images, tags, description and a record flag for a post being composed.
 */
package com.talletor.ipole.bean

import com.talletor.ipole.widget.picker.bean.ImageItem

import java.util.ArrayList

/**
 * Unlike the nullable beans, every field here is non-null and starts as false or empty.
 */
data class PubPostData(
        var record: Boolean = false,
        var selImageList: ArrayList<ImageItem> = arrayListOf(),
        var tags: ArrayList<Tags> = arrayListOf(),
        var desc: String = "",
)
