/*
 * An Rx map step that ignores its String input and rebuilds the saved post draft from
 * UserSession.jsonString with fastjson, returning an empty PubPostData when nothing is stored.
 */
package com.talletor.ipole.presenter

import com.alibaba.fastjson.JSON
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.bean.PubPostData
import io.reactivex.functions.Function

internal object DraftLoader : Function<String, PubPostData> {
        override fun apply(it: String): PubPostData {
            val json = UserSession.jsonString
            if (json.isNullOrEmpty()) {
                return PubPostData()
            } else {
                val data = JSON.parseObject(json, PubPostData::class.java)
                return data
            }
        }
    }
