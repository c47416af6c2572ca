package com.talletor.ipole.widget.ext

import android.content.Context
import android.content.Intent
import android.view.View
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.bean.Ats
import com.talletor.ipole.ui.shop.ShopDetailActivity
import com.talletor.ipole.ui.userinfo.UserMainActivity

/**
 * Opens the page of the @-mentioned user that was tapped in a text: the own page for the signed-in
 * user, the author page for anyone else. The user is looked up by name among the text's ats; a
 * name that is not there opens nothing.
 */
fun View.gotoUserDetailWithJwtVerify(context: Context, userName: String, ats: ArrayList<Ats>?) {
    val at = ats?.firstOrNull { it.userName == userName } ?: return
    val uId = at.userId ?: 0
    val intent = if (uId != UserSession.userId) {
        Intent(context, ShopDetailActivity::class.java)
    } else {
        Intent(context, UserMainActivity::class.java)
    }
    intent.putExtra("userId", uId)
    context.startActivity(intent)
}
