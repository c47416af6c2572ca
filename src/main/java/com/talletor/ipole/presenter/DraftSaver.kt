/*
 * An Rx map step that ignores its String input and saves a post draft into UserSession.jsonString
 * as fastjson JSON. The constructor captures the record flag, images, tags and description. apply
 * builds a new PubPostData each time, so every save replaces the whole previous draft, and
 * DraftLoader reads it back.
 */
package com.talletor.ipole.presenter

import com.alibaba.fastjson.JSON
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.bean.PubPostData
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.widget.picker.bean.ImageItem
import io.reactivex.functions.Function

internal class DraftSaver(private val isRecord: Boolean, private val images: ArrayList<ImageItem>?,
                          private val tags: ArrayList<Tags>?, private val desc: String) : Function<String, Unit> {
    override fun apply(t: String) {
        val data = PubPostData()
        data.record = isRecord

        if (!images.isNullOrEmpty()) {
            data.selImageList.addAll(images)
        }
        if (!tags.isNullOrEmpty()) {
            data.tags.addAll(tags)
        }
        if (desc.isNotEmpty()) {
            data.desc = desc
        }

        val json = JSON.toJSONString(data)
        UserSession.jsonString = json
    }
}
