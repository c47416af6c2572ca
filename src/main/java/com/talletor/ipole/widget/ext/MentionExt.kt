package com.talletor.ipole.widget.ext

import android.content.Context
import android.content.Intent
import android.view.View
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.bean.Ats
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.ui.shop.ShopDetailActivity
import com.talletor.ipole.ui.tags.TagDetailActivity
import com.talletor.ipole.ui.userinfo.UserMainActivity

/**
 * A tap on "@userName" in the text shown in this view: opens that user's page, found by name in
 * ats, with extra "userId". The signed-in user gets UserMainActivity, anyone else
 * ShopDetailActivity. A name not in ats opens nothing.
 */
fun View.onAtClick(context: Context, userName: String, ats: List<Ats>?) {
    val at = ats?.firstOrNull { it.userName == userName } ?: return
    val uId = at.userId ?: 0
    val page = if (uId == UserSession.userId) UserMainActivity::class.java else ShopDetailActivity::class.java
    context.startActivity(Intent(context, page).putExtra("userId", uId))
}

/**
 * A tap on "#tagName" in the text shown in this view: opens TagDetailActivity for the tag of that
 * name in tags, with extra "tagId". A name not in tags opens nothing.
 */
fun View.onTagClick(context: Context, tagName: String, tags: List<Tags>?) {
    val tag = tags?.firstOrNull { it.name == tagName } ?: return
    context.startActivity(Intent(context, TagDetailActivity::class.java).putExtra("tagId", tag.id ?: 0))
}
